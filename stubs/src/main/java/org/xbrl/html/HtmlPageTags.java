// Stand-in for org.xbrl.html.HtmlPageTags, a class of a library no registry serves; called members only.
package org.xbrl.html;

public class HtmlPageTags {
}
