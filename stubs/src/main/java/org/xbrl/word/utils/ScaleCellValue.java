// Stand-in for org.xbrl.word.utils.ScaleCellValue, a class of a library no registry serves; called members only.
package org.xbrl.word.utils;

public class ScaleCellValue {
}
