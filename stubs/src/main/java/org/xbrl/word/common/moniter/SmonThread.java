// Stand-in for org.xbrl.word.common.moniter.SmonThread, a class of a library no registry serves; called members only.
package org.xbrl.word.common.moniter;

public class SmonThread {
}
