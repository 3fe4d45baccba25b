// Stand-in for org.xbrl.word.WordBridge, a class of a library no registry serves; called members only.
package org.xbrl.word;

public class WordBridge {
}
