// Stand-in for org.xbrl.word.utils.SendRequest, a class of a library no registry serves; called members only.
package org.xbrl.word.utils;

public class SendRequest {
}
