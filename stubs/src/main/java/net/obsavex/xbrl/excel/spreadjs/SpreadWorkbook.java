// Stand-in for net.obsavex.xbrl.excel.spreadjs.SpreadWorkbook, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.excel.spreadjs;

public class SpreadWorkbook {
}
