// Stand-in for net.obsavex.xbrl.core.LabelView, an enum of a library no registry serves; called members only.
package net.obsavex.xbrl.core;

public enum LabelView {
	Label, LabelQName
}
