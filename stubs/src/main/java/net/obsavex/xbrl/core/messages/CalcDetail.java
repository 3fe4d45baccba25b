// Stand-in for net.obsavex.xbrl.core.messages.CalcDetail, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.core.messages;

public class CalcDetail {
}
