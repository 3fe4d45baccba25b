// Stand-in for net.obsavex.fusion.data.api.XbrlCopyMode, a class of a library no registry serves; called members only.
// Which prior-period facts are copied: numbers only, all, or the first one.
package net.obsavex.fusion.data.api;

public enum XbrlCopyMode {
	XC_SP_NUM, XC_SP_ALL, XC_SP_FIRST
}
