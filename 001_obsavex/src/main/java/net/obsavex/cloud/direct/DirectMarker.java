/*
 * Package-private marker interface with no members.
 */
package net.obsavex.cloud.direct;

 interface DirectMarker {
}
