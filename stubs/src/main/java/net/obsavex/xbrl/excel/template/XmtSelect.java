// Stand-in for net.obsavex.xbrl.excel.template.XmtSelect, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.excel.template;

import java.util.ArrayList;
import java.util.List;

public class XmtSelect {
	private String id;
	private String name;
	private List<XmtOption> options = new ArrayList<XmtOption>();

	public XmtSelect(XmtOptions owner) {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<XmtOption> getOptions() {
		return options;
	}

	public void setOptions(List<XmtOption> options) {
		this.options = options != null ? options : new ArrayList<XmtOption>();
	}
}
