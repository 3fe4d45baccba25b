/*
 * Plain-text conversion modes; parse maps "SSF" in any case to SSF, anything else to Default.
 */
package net.obsavex.cloud.html.validation;

public enum PlainTextMode {
	Default,
	SSF;
	public static PlainTextMode parse(String s) {
		if("SSF".equalsIgnoreCase(s))
			return SSF;
		return Default;
	}
}
