// Stand-in for org.xbrl.word.common.util.JSonHelper, a class of a library no registry serves; called members only.
package org.xbrl.word.common.util;

public class JSonHelper {
}
