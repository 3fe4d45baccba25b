// Stand-in for the maker's org.xbrl.word.common.util.config.WordTemplatesInfo (library not served by any registry):
// a Word template entry of the publish configuration: <word id name updateTime version description
// attachment/>.
package org.xbrl.word.common.util.config;

public class WordTemplatesInfo extends PublishEntryInfo {
}
