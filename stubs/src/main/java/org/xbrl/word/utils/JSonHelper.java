// Stand-in for org.xbrl.word.utils.JSonHelper, a class of a library no registry serves; called members only.
package org.xbrl.word.utils;

public class JSonHelper {
}
