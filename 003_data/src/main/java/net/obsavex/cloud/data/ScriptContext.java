/*
 * Resolves template variable names for Velocity evaluation, first from the request parameters and
 * then from the active rows of the data context's rowsets. It also carries the XBRL instance and
 * HTML control. createSavepoint snapshots this state, and a VelocityContainer keeps the snapshot
 * through addSavepoint, which sets the container back-reference.
 */
package net.obsavex.cloud.data;

import net.obsavex.cloud.html.HtmlControl;
import net.obsavex.cloud.word.service.report.QViewParams;
import net.obsavex.fusion.data.api.DataContext;
import net.obsavex.fusion.data.api.IScriptContext;
import net.obsavex.fusion.data.api.TupleRowset;
import net.obsavex.xbrl.core.XbrlInstance;

import org.apache.commons.beanutils.DynaBean;

public class ScriptContext implements IScriptContext {

	private boolean refXbrl;
	private QViewParams params;
	private DataContext dataContext;
	private XbrlInstance xbrlInstance;
	private HtmlControl htmlControl;

	/**
	 * Set by VelocityContainer.addSavepoint and cleared by removeSavepoint; createSavepoint leaves
	 * it null on the copy.
	 */
	private VelocityContainer container;

	public boolean isRefXbrl() {
		return refXbrl;
	}

	/**
	 * Requires params to be non-null. Checks params under the exact name, then upper-cased, then
	 * scans rowsets from the last index down to 0, so later rowsets shadow earlier ones; returns
	 * false when nothing matches or the data context is empty.
	 */
	public boolean containsKey(String name) {
		boolean r = params.containsKey(name);
		if (!r) {
			r = params.containsKey(name.toUpperCase());
		}
		if (r)
			return true;
		if (dataContext != null) {
			String lower = name.toLowerCase();
			for (int i = dataContext.size() - 1; i > -1; i--) {
				TupleRowset rs = dataContext.get(i);
				if ((rs != null) && (rs.getActiveRow() != null)) {
					DynaBean row = rs.getActiveRow();
					if (row != null) {
						r = row.contains(name, name);
						if (r) {
							return r;
						}
						// The lower-cased name is tried next; a match here ends the scan
						// just as it does in get.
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

	/**
	 * Same search order as containsKey, except rows are read under the lower-cased name before the
	 * exact one: for "Amount" the keys tried are Amount and AMOUNT in params, then amount and
	 * Amount in each active row.
	 */
	public Object get(String name) {
		// Marks that the XBRL variable was requested, whether or not a value is found.
		if ("xbrl".equals(name)) {
			this.refXbrl = true;
		}
		Object value = params.get(name);
		if (value == null) {
			value = params.get(name.toUpperCase());
		}

		if (value != null)
			return value;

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
	 * Needs params and dataContext to be non-null. Parameter entries are put into a new
	 * QViewParams, the data context is replaced by its createImage result, and the XBRL instance
	 * and HTML control are shared with the source.
	 */
	public ScriptContext createSavepoint() {
		ScriptContext r = new ScriptContext();
		r.params = new QViewParams();
		r.params.putAll(this.params);
		r.dataContext = this.dataContext.createImage();
		r.refXbrl = this.refXbrl;
		r.xbrlInstance = this.xbrlInstance;
		r.htmlControl = this.htmlControl;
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

	public VelocityContainer getContainer() {
		return container;
	}

	public void setContainer(VelocityContainer container) {
		this.container = container;
	}
}
