/*
 * Holds one HTML content control together with its fact, the fact's value and its mapping info,
 * each read and replaced through plain getters and setters.
 */
package net.obsavex.cloud.html;

import net.obsavex.xbrl.core.Fact;

import org.xbrl.word.template.mapping.MapInfo;

/**
 * 内容控件包。
 *
 */
public class ContentControlBag {
	private HtmlControl contentControl;
	private Fact fact;
	private String value; // 事实值
	private MapInfo mapping;

	public final HtmlControl getContentControl() {
		return contentControl;
	}

	public final void setContentControl(HtmlControl value) {
		this.contentControl = value;
	}

	public final Fact getFact() {
		return fact;
	}

	public final void setFact(Fact value) {
		this.fact = value;
	}

	public final String getValue() {
		// A value that is unset or set to null reads back as an empty string, so callers never
		// receive null here.
		if (this.value == null) {
			return "";
		} else {
			return this.value;
		}
	}

	public final void setValue(String value) {
		this.value = value;
	}

	public final MapInfo getMapping() {
		return mapping;
	}

	public final void setMapping(MapInfo value) {
		this.mapping = value;
	}
}
