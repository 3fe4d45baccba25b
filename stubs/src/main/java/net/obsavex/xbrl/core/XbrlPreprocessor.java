// Stand-in for net.obsavex.xbrl.core.XbrlPreprocessor, an interface of a library no registry serves; called members only.
package net.obsavex.xbrl.core;

/**
 * Prepares an instance before a comparison and restores it after.
 */
public interface XbrlPreprocessor {
	void preprocessor(XbrlInstance instance);

	void restore(XbrlInstance instance);
}
