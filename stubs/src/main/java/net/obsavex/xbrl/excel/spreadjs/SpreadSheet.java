// Stand-in for net.obsavex.xbrl.excel.spreadjs.SpreadSheet, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.excel.spreadjs;

public class SpreadSheet {
}
