// Stand-in for net.obsavex.xbrl.excel.template.XmtOption, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.excel.template;

public class XmtOption {
	private String text;
	private String value;

	public XmtOption(XmtSelect select) {
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
