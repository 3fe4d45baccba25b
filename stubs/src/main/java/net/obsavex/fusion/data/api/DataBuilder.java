// Stand-in for net.obsavex.fusion.data.api.DataBuilder, a class of a library no registry serves; called members only.
// Plain: the data builder of a report's data pass (stock code, trace id of the running pass).
package net.obsavex.fusion.data.api;

import net.obsavex.cloud.html.HtmlControl;
import org.xbrl.word.template.mapping.MapItemType;

public class DataBuilder {

	private static final ThreadLocal<String> traceId = new ThreadLocal<String>();

	private String stockCode;

	/** The trace id of the data pass running on this thread ("" when none is set). */
	public static String currentTraceId() {
		String id = traceId.get();
		return id == null ? "" : id;
	}

	/** Sets (null clears) the trace id of the data pass running on this thread. */
	public static void setCurrentTraceId(String id) {
		if (id == null)
			traceId.remove();
		else
			traceId.set(id);
	}

	public String getStockCode() {
		return stockCode;
	}

	public void setStockCode(String stockCode) {
		this.stockCode = stockCode;
	}

	/** The value as it is to be shown for the item in the control; plain: unchanged. */
	public String processScale(String value, MapItemType item, HtmlControl control) {
		return value;
	}
}
