/*
 * Declares a public class with no fields or methods.
 */
package net.obsavex.cloud.word.model.fact;

public class FactHelper {
}
