// Stand-in for org.xbrl.word.common.util.config.DtsConfigInfo, a class of a library no registry serves; called members only.
package org.xbrl.word.common.util.config;

public class DtsConfigInfo {
}
