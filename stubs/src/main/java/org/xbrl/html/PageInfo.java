// Stand-in for org.xbrl.html.PageInfo, a class of a library no registry serves; called members only.
package org.xbrl.html;

public class PageInfo {
}
