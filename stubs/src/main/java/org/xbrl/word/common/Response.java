// Stand-in for the maker's org.xbrl.word.common.Response (library not served by any registry): what a processor answers.
package org.xbrl.word.common;

public interface Response {
}
