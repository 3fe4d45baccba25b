// Stand-in for net.obsavex.fusion.data.model.ImDataScheme, a class of a library no registry serves; called members only.
// Plain: a data scheme (the type SchemeContext.getDataScheme() gives); keeps its tag text.
package net.obsavex.fusion.data.model;

public class ImDataScheme {

	private String schemeTag;

	public String getSchemeTag() {
		return schemeTag;
	}

	public void setSchemeTag(String schemeTag) {
		this.schemeTag = schemeTag;
	}
}
