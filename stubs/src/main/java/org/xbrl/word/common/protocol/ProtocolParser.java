// Stand-in for org.xbrl.word.common.protocol.ProtocolParser, a class of a library no registry serves; called members only.
package org.xbrl.word.common.protocol;

public class ProtocolParser {
}
