/*
 * Declares an empty model class with no fields, methods or mapping annotations.
 */
package net.obsavex.cloud.pof.model;

public class PofSum {
}
