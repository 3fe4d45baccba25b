// Stand-in for org.xbrl.word.common.processor.ProcessType, a class of a library no registry serves; called members only.
package org.xbrl.word.common.processor;

public class ProcessType {
}
