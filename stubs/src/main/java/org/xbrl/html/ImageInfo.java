// Stand-in for org.xbrl.html.ImageInfo, a class of a library no registry serves; called members only.
package org.xbrl.html;

public class ImageInfo {
}
