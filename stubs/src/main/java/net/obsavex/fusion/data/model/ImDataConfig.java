// Stand-in for net.obsavex.fusion.data.model.ImDataConfig, a class of a library no registry serves; called members only.
// Plain: a data item configuration: copy mode, tuple key type and hint tags.
package net.obsavex.fusion.data.model;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import net.obsavex.fusion.data.api.TupleKeyType;
import net.obsavex.fusion.data.api.XbrlCopyMode;

public class ImDataConfig {

	private XbrlCopyMode copyMode;
	private TupleKeyType tupleKeyType;
	private String[] hintTags = new String[0];

	/** The tags of a tag text (separated by commas, semicolons, '|' or white space); empty for null. */
	public static String[] getHintTags(String tagText) {
		String[] tags = StringUtils.split(tagText, ",;| \t\r\n");
		return tags == null ? new String[0] : tags;
	}

	/** The copy mode named by one of the tags, else defaultMode. */
	public static XbrlCopyMode getCopyMode(String[] tags, XbrlCopyMode defaultMode) {
		if (tags != null) {
			for (String t : tags) {
				for (XbrlCopyMode m : XbrlCopyMode.values()) {
					if (m.name().equalsIgnoreCase(t))
						return m;
				}
			}
		}
		return defaultMode;
	}

	/** The configured copy mode, else defaultMode. */
	public XbrlCopyMode getCopyMode(XbrlCopyMode defaultMode) {
		return copyMode != null ? copyMode : defaultMode;
	}

	/** The configured tuple key type, else defaultType. */
	public TupleKeyType getTupleKeyType(TupleKeyType defaultType) {
		return tupleKeyType != null ? tupleKeyType : defaultType;
	}

	public String[] getHintTags() {
		return hintTags;
	}

	public boolean hasHint(String tag) {
		return ArrayUtils.contains(hintTags, tag);
	}
}
