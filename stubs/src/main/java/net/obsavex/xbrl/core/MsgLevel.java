// Stand-in for net.obsavex.xbrl.core.MsgLevel, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.core;

public class MsgLevel {
}
