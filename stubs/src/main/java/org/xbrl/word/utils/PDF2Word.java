// Stand-in for org.xbrl.word.utils.PDF2Word, a class of a library no registry serves; called members only.
package org.xbrl.word.utils;

public class PDF2Word {
}
