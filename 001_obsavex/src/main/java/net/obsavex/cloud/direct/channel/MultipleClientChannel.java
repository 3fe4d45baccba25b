/*
 * Concrete subclass that adds nothing, so the inherited channel logic can be instantiated as it
 * is.
 */
package net.obsavex.cloud.direct.channel;

public class MultipleClientChannel extends AbstractMultipleClientChannel {
}
