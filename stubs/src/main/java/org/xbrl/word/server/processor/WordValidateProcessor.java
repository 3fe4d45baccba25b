// Stand-in for org.xbrl.word.server.processor.WordValidateProcessor, a class of a library no registry serves; called members only.
package org.xbrl.word.server.processor;

public class WordValidateProcessor {
}
