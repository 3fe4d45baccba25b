/*
 * Eleven outcome kinds, from OK through errors, waiting, cancellation and file problems.
 */
package net.obsavex.cloud.direct.protocol;

public enum ResultType {

  OK,

  FATAL,

  ERROR,

  WARNING,

  WAITING,

  CANCELED,

  NOT_FOUND,

  FILE_CHANGED,

  FILE_NOT_FOUND,

  FILE_FORMAT_ERROR,

  APP_EXCEPTION

}
