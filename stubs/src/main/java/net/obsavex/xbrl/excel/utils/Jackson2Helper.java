// Stand-in for net.obsavex.xbrl.excel.utils.Jackson2Helper, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.excel.utils;

public class Jackson2Helper {
}
