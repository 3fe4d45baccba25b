// Stand-in for the maker's org.xbrl.word.common.util.config.DtsConfigInfo (library not served by any registry):
// a taxonomy package (DTS) entry of the publish configuration: <dts id name updateTime version description
// attachment/>.
package org.xbrl.word.common.util.config;

public class DtsConfigInfo extends PublishEntryInfo {
}
