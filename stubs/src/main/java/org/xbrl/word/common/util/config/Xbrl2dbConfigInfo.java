// Stand-in for org.xbrl.word.common.util.config.Xbrl2dbConfigInfo, a class of a library no registry serves; called members only.
package org.xbrl.word.common.util.config;

public class Xbrl2dbConfigInfo {
}
