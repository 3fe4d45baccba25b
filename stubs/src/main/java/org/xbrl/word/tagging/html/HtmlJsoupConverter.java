// Stand-in for org.xbrl.word.tagging.html.HtmlJsoupConverter, a class of a library no registry serves; called members only.
package org.xbrl.word.tagging.html;

public class HtmlJsoupConverter {
}
