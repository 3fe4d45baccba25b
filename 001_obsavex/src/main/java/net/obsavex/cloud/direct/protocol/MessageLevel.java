/*
 * Three message severity levels, declared from Error down to Note.
 */
package net.obsavex.cloud.direct.protocol;

public enum MessageLevel {

  Error,

  Warning,

  Note

}
