// Stand-in for org.xbrl.word.server.processor.WordQueryProcessor, a class of a library no registry serves; called members only.
package org.xbrl.word.server.processor;

public class WordQueryProcessor {
}
