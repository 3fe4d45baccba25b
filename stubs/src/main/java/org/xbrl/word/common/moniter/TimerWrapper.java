// Stand-in for org.xbrl.word.common.moniter.TimerWrapper, a class of a library no registry serves; called members only.
package org.xbrl.word.common.moniter;

public class TimerWrapper {
}
