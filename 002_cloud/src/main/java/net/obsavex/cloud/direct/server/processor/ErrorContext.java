/*
 * Lets processing code report a result code with its message.
 */
package net.obsavex.cloud.direct.server.processor;

public interface ErrorContext {
  public void sendError(String code, String message);
}
