// Stand-in for org.xbrl.word.template.XmtSelect, a class of a library no registry serves; called members only.
package org.xbrl.word.template;

public class XmtSelect {
}
