// Stand-in for net.obsavex.xbrl.excel.utils.XLSheet, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.excel.utils;

public class XLSheet {
}
