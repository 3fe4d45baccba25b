/*
 * Resolves variable names for JavaScript evaluation with the same rules as ScriptContext:
 * parameters by exact and then upper-cased name, then the active rows of rowsets from last to
 * first. It holds the XBRL instance and HTML control, and its savepoints link back to a
 * JavaScriptContainer.
 */
package net.obsavex.cloud.data.javaScript;

import net.obsavex.cloud.html.HtmlControl;
import net.obsavex.cloud.word.service.report.QViewParams;
import net.obsavex.fusion.data.api.DataContext;
import net.obsavex.fusion.data.api.IScriptContext;
import net.obsavex.fusion.data.api.TupleRowset;
import net.obsavex.xbrl.core.XbrlInstance;

import org.apache.commons.beanutils.DynaBean;

public class JscriptContext implements IScriptContext {
	private boolean refXbrl;
	private QViewParams params;
	private DataContext dataContext;
	private XbrlInstance xbrlInstance;
	private HtmlControl htmlControl;
	/**
	 * Set by JavaScriptContainer.addSavepoint and cleared by removeSavepoint; createSavepoint
	 * leaves it null on the copy.
	 */
	private JavaScriptContainer container;

	public boolean isRefXbrl() {
		return refXbrl;
	}

	@Override
	public boolean containsKey(String name) {
		boolean r = this.params.containsKey(name);
		if (!r) {
			r = this.params.containsKey(name.toUpperCase());
		}
		if (r) {
			return true;
		}
		if (this.dataContext != null) {
			String lower = name.toLowerCase();
			for (int i = this.dataContext.size() - 1; i > -1; i--) {
				TupleRowset rs = this.dataContext.get(i);
				if ((rs != null) && (rs.getActiveRow() != null)) {
					DynaBean row = rs.getActiveRow();
					if (row != null) {
						r = row.contains(name, name);
						if (r) {
							return r;
						}
						r = row.contains(lower, name);
						if (r) {
							return r;
						}
					}
				}
			}
			return r;
		}
		return r;
	}

	@Override
	public Object get(String name) {
		if ("xbrl".equals(name)) {
			this.refXbrl = true;
		}
		Object value = params.get(name);
		if (value == null) {
			value = params.get(name.toUpperCase());
		}

		if (value != null) {
			return value;
		}
		if (dataContext != null) {
			String lower = name.toLowerCase();
			for (int i = dataContext.size() - 1; i > -1; i--) {
				TupleRowset rs = dataContext.get(i);
				if ((rs != null) && (rs.getActiveRow() != null)) {
					DynaBean row = rs.getActiveRow();
					if (row == null) {
						continue;
					}
					value = row.get(lower);
					if (value != null) {
						return value;
					}
					value = row.get(name);
					if (value != null) {
						return value;
					}
				}
			}
			return null;
		}
		return null;
	}

	public QViewParams getParams() {
		return params;
	}

	public void setParams(QViewParams params) {
		this.params = params;
	}

	public DataContext getDataContext() {
		return dataContext;
	}

	public void setDataContext(DataContext dataContext) {
		this.dataContext = dataContext;
	}

	/**
	 * Needs params and dataContext to be non-null. It copies the parameter entries into a new
	 * QViewParams, takes dataContext.createImage(), and shares the XBRL instance and HTML control
	 * with the source.
	 */
	public JscriptContext createSavepoint() {
		JscriptContext r = new JscriptContext();
		r.params = new QViewParams();
		r.params.putAll(params);
		r.dataContext = dataContext.createImage();
		r.refXbrl = refXbrl;
		r.xbrlInstance = xbrlInstance;
		r.htmlControl = htmlControl;
		return r;
	}

	public XbrlInstance getXbrlInstance() {
		return xbrlInstance;
	}

	public void setXbrlInstance(XbrlInstance instance) {
		this.xbrlInstance = instance;
	}

	public HtmlControl getHtmlControl() {
		return htmlControl;
	}

	public void setHtmlControl(HtmlControl htmlControl) {
		this.htmlControl = htmlControl;
	}

	public JavaScriptContainer getContainer() {
		return container;
	}

	public void setContainer(JavaScriptContainer container) {
		this.container = container;
	}

}
