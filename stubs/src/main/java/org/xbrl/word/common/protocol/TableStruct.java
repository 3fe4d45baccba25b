// Stand-in for the maker's org.xbrl.word.common.protocol.TableStruct (library not served by any registry): the column
// definition part of a data query response; the callers set it empty.
package org.xbrl.word.common.protocol;

public class TableStruct {
}
