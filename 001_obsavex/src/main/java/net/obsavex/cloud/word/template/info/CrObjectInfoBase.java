package net.obsavex.cloud.word.template.info;

import java.util.Objects;

import system.xml.XmlBoolean;

/**
 * One CR_OBJECT_INFO row: a key code and its value for an object (a template's page codes,
 * version marks and so on), optionally tied to a CR_OBJECT_META row. Ids are kept as text and
 * bound as numbers by ObjectMetaInstaller. equals compares the content (object type, object id,
 * key code, key value), not the ids, so a stored row equals a freshly built one when nothing
 * changed.
 */
public class CrObjectInfoBase {

	private String infoId;

	/** "0" when the row has no meta row; the SQL binds it with Long.valueOf. */
	private String metaId = "0";

	private int objectType;

	private String objectId;

	private String keyCode;

	private String keyValue;

	public String getInfoId() {
		return infoId;
	}

	public void setInfoId(String infoId) {
		this.infoId = infoId;
	}

	/**
	 * A numeric id is kept as its decimal text, e.g. 42 becomes "42".
	 */
	public void setInfoId(long infoId) {
		this.infoId = Long.toString(infoId);
	}

	public String getMetaId() {
		return metaId;
	}

	public void setMetaId(String metaId) {
		this.metaId = metaId;
	}

	public void setMetaId(long metaId) {
		this.metaId = Long.toString(metaId);
	}

	public int getObjectType() {
		return objectType;
	}

	public void setObjectType(int objectType) {
		this.objectType = objectType;
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public String getKeyCode() {
		return keyCode;
	}

	public void setKeyCode(String keyCode) {
		this.keyCode = keyCode;
	}

	public String getKeyValue() {
		return keyValue;
	}

	public void setKeyValue(String keyValue) {
		this.keyValue = keyValue;
	}

	/**
	 * The value read as a flag: "1" or "true" (any case) is true, "0" or "false" is false, and an
	 * empty or other value gives defaultValue.
	 */
	public boolean getKeyBooleanValue(boolean defaultValue) {
		// Only the forms isFalse recognises return false; any other text XmlBoolean rejects falls
		// back to defaultValue.
		if (XmlBoolean.valueOf(keyValue)) {
			return true;
		}
		return isFalse(keyValue) ? false : defaultValue;
	}

	/** "0" or "false" (any case, blanks around ignored). */
	static boolean isFalse(String v) {
		// Trimmed, so " 0 " counts as false; null is never false, so callers get their default.
		return v != null && ("0".equals(v.trim()) || "false".equalsIgnoreCase(v.trim()));
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof CrObjectInfoBase)) {
			return false;
		}
		CrObjectInfoBase o = (CrObjectInfoBase) obj;
		// infoId and metaId are left out so a stored row and a freshly built one compare equal;
		// hashCode must use the same fields.
		return objectType == o.objectType && Objects.equals(objectId, o.objectId)
				&& Objects.equals(keyCode, o.keyCode) && Objects.equals(keyValue, o.keyValue);
	}

	@Override
	public int hashCode() {
		// Same four fields as equals, so equal rows always hash alike.
		return Objects.hash(objectType, objectId, keyCode, keyValue);
	}
}
