/*
 * Marker type for query requests; it adds nothing to Request.
 */
package net.obsavex.cloud.direct.protocol;

import org.xbrl.word.common.Request;

public interface DirectQueryRequest extends Request {

}
