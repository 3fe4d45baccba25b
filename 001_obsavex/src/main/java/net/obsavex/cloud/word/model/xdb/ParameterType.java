/*
 * Four constants naming value kinds: integer, string, date and boolean.
 */
package net.obsavex.cloud.word.model.xdb;

public enum ParameterType {

	INTEGER,

	STRING,

	DATE,

	BOOLEAN;

}
