// Stand-in for org.xbrl.word.server.channel.WordHttpInputChannel, a class of a library no registry serves; called members only.
package org.xbrl.word.server.channel;

public class WordHttpInputChannel {
}
