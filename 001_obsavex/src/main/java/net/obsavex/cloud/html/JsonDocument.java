/*
 * Builds a document from JSON text that first passes through the token's decrypt. The result is
 * read either as an array of controls or as a page object, and then parsed.
 */
package net.obsavex.cloud.html;

import net.obsavex.cloud.word.model.report.PasswdToken;

import org.apache.commons.lang.StringUtils;

/**
 * 为了JSON序列化实现的文档类
 */

public class JsonDocument extends ValueDocument {

	public JsonDocument(PasswdToken pwdToken) {
		super(pwdToken);
	}

	public static JsonDocument fromJson(PasswdToken pwdToken, String json) {
		return fromJson(pwdToken, json, null);
	}

	public static JsonDocument fromJson(PasswdToken pwdToken, String json, String jsonFileName) {
		json = pwdToken.decrypt(json);
		JsonDocument doc = new JsonDocument(pwdToken);
		if (!StringUtils.isEmpty(json)) {
			// A leading '[' means a bare control array, and anything else is read as a page. Empty
			// text skips parsing and returns an empty document.
			if (json.charAt(0) == '[') {
				JsonControl[] values = (JsonControl[]) readValue(json, JsonControl[].class, jsonFileName);
				doc.setValueControl(values);
			} else {
				JsonPage page = (JsonPage) readValue(json, JsonPage.class, jsonFileName);
				doc.setValueControl(page);
			}
			doc.parse();
		}
		return doc;

	}

}
