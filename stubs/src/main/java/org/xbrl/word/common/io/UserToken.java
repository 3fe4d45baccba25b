// Stand-in for org.xbrl.word.common.io.UserToken, a class of a library no registry serves; called members only.
package org.xbrl.word.common.io;

public class UserToken {
}
