// Stand-in for net.obsavex.fusion.data.api.XbrlCopyMode, a class of a library no registry serves; called members only.
// Which prior-period facts are copied: none, numbers only, all, the first one, or copied as they are (also shifted).
package net.obsavex.fusion.data.api;

public enum XbrlCopyMode {
	XC_NO, XC_SP_NUM, XC_SP_ALL, XC_SP_FIRST, XC_COPY, XC_COPY_DISLOCATION
}
