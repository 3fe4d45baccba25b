// Stand-in for org.xbrl.word.common.StartupParams, a class of a library no registry serves; called members only.
package org.xbrl.word.common;

public class StartupParams {
}
