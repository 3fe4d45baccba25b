/*
 * Turns a naming rule with {name} placeholders into an anchored regex and pulls placeholder values
 * out of matching strings. match compiles the rule on first use; a rule with an unclosed brace
 * stays uncompiled, and match then returns null. Example: "{code}_{year}.pdf" becomes
 * ^([^_]+)_([^_.]+)\.pdf$, so "600958_2015.pdf" yields code=600958 and year=2015.
 */
package net.obsavex.cloud.word.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class NamingRule {
	private String name;
	
	private String rule;
	
	private ArrayList<String> groupNames = new ArrayList<String>();

	private Pattern pattern;
	
	private boolean compiled;

	public NamingRule(String naming) {
		this.rule = naming;
	}

	public String getName() {
		return this.name;
	}
	
	private String escapeDots(String s) {
		return StringUtils.replace(s, ".", "\\.");
	}
	
	public void compileRule() {
		if (rule == null || rule.length() == 0)
			return;

		// preprocess
		StringBuilder p = new StringBuilder(rule.length());
		p.append("^");
		int i = rule.indexOf("{");
		if (i != -1) {
			p.append(escapeDots(rule.substring(0, i)));
			int i2 = rule.indexOf("}", i);
			if (i2 == -1)
				return;

			while (i2 > i) {
				String name = rule.substring(i + 1, i2);
				groupNames.add(name);

				// A placeholder's value excludes underscores; when the literal after it contains a
				// dot, dots are excluded too, so the value stops before an extension.
				String pattern = "([^_]+)";

				i = rule.indexOf("{", i2);
				if (i == -1) // no more postfix exists in the rule
				{
					String postfix = rule.substring(i2 + 1);
					if (StringUtils.contains(postfix, '.'))
						pattern = "([^_.]+)";
					p.append(pattern).append(escapeDots(postfix)).append("$");
					break;
				}

				// process postfix
				String postfix = rule.substring(i2 + 1, i);
				if (StringUtils.contains(postfix, '.'))
					pattern = "([^_.]+)";
				p.append(pattern).append(escapeDots(postfix));

				i2 = rule.indexOf("}", i);
				// an unclosed placeholder leaves the rule uncompiled
				if (i2 == -1)
					return;
			}
		}
		else {
			// A rule with no placeholders is used as a raw regex, with its dots left unescaped.
			p.append(rule).append("$");
		}

		pattern = Pattern.compile(p.toString());
		compiled = true;
	}

	/**
	 * Returns null when there is no compiled pattern or no full match; otherwise it maps each
	 * placeholder name to its capture group, in rule order.
	 */
	Map<String, String> match(String value) {
		if (!compiled) {
			compileRule();
		}

		if (pattern == null) {
			return null;
		}

		Matcher matcher = pattern.matcher(value);
		if (matcher.matches()) {
			Map<String, String> map = new HashMap<String, String>();

			for (int i=0; i<groupNames.size(); i++) {
					map.put(groupNames.get(i), matcher.group(i+1));
			}

			return map;
		}
		return null;
	}
	
}
