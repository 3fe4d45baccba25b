// Stand-in for org.xbrl.word.common.util.MD5Util, a class of a library no registry serves; called members only.
package org.xbrl.word.common.util;

public class MD5Util {
}
