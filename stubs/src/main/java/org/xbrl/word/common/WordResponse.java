// Stand-in for the maker's org.xbrl.word.common.WordResponse (library not served by any registry): a protocol
// response, written as XML to the client.
package org.xbrl.word.common;

public abstract class WordResponse extends XmlMessage implements Response {
}
