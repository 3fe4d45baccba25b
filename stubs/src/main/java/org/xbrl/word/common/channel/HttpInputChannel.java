// Stand-in for org.xbrl.word.common.channel.HttpInputChannel, a class of a library no registry serves; called members only.
package org.xbrl.word.common.channel;

public class HttpInputChannel {
}
