// Stand-in for net.obsavex.xbrl.core.XbrlEnviroment, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.core;

public class XbrlEnviroment {
	public static final String NewLine = System.lineSeparator();
}
