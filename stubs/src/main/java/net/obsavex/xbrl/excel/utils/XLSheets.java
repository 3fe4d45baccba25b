// Stand-in for net.obsavex.xbrl.excel.utils.XLSheets, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.excel.utils;

import java.util.ArrayList;

/**
 * An Excel outline: its sheets in order (a JSON array).
 */
public class XLSheets extends ArrayList<XLSheet> {
	private static final long serialVersionUID = 1L;
}
