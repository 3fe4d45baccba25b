/*
 * Declares an empty class with no fields or methods.
 */
package net.obsavex.cloud.word.query.expr;

public class VariableValueResolver 
{
}
