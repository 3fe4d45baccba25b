// Stand-in for org.xbrl.word.common.WordRequest, a class of a library no registry serves; called members only.
package org.xbrl.word.common;

public class WordRequest {
}
