// Stand-in for net.obsavex.xbrl.core.IDataPoint, an interface of a library no registry serves; called members only.
package net.obsavex.xbrl.core;

/**
 * A data point (a fact, or a fact to be) that can be checked against the dimensional rules.
 */
public interface IDataPoint {
}
