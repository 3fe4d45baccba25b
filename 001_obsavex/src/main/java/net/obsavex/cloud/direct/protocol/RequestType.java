/*
 * Two request kinds: a direct file request and a direct proxy request.
 */
package net.obsavex.cloud.direct.protocol;

public enum RequestType {

  DirectFile,

  DirectProxy

}
