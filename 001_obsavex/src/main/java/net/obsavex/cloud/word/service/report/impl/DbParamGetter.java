/*
 * Declares a lookup that returns a value for a named parameter.
 */
package net.obsavex.cloud.word.service.report.impl;

public interface DbParamGetter {
    Object get(String param);
}
