// Stand-in for org.xbrl.word.common.exception.ServerNotStartupException, a class of a library no registry serves; called members only.
package org.xbrl.word.common.exception;

public class ServerNotStartupException {
}
