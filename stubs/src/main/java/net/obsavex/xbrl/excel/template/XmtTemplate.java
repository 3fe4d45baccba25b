// Stand-in for net.obsavex.xbrl.excel.template.XmtTemplate, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.excel.template;

public class XmtTemplate {
}
