package net.obsavex.cloud.word.template.info;

import java.util.Objects;

import system.xml.XmlBoolean;

/**
 * One CR_OBJECT_META row: the description of an information item of an object (a template's
 * InfoItem in REPORT_INFO.xml): type, caption, explanation, enumeration, default value,
 * visibility and requirement flags, expressions, memo, order and group. The id is kept as text and
 * bound as a number by ObjectMetaInstaller. equals compares everything but the id, so a stored row
 * equals a freshly read item when nothing changed.
 */
public class CrObjectMetaBase {

	private String metaId;

	private int objectType;

	private String objectId;

	private String keyCode;

	private int keyType;

	private String keyCaption;

	private String keyExplain;

	private String enumValue;

	private String defaultValue;

	/**
	 * Items show unless explicitly hidden, matching setKeyVisible treating empty text as visible.
	 */
	private boolean keyVisible = true;

	/**
	 * Items are optional until a required flag is set.
	 */
	private boolean keyReqired;

	private String visibleExpression;

	private String keyExpression;

	private String testExpression;

	private String keyMemo;

	private int keyOrder;

	private int keyGroup;

	public String getMetaId() {
		return metaId;
	}

	public void setMetaId(String metaId) {
		this.metaId = metaId;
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

	public int getKeyType() {
		return keyType;
	}

	public void setKeyType(int keyType) {
		this.keyType = keyType;
	}

	public String getKeyCaption() {
		return keyCaption;
	}

	public void setKeyCaption(String keyCaption) {
		this.keyCaption = keyCaption;
	}

	public String getKeyExplain() {
		return keyExplain;
	}

	public void setKeyExplain(String keyExplain) {
		this.keyExplain = keyExplain;
	}

	public String getEnumValue() {
		return enumValue;
	}

	public void setEnumValue(String enumValue) {
		this.enumValue = enumValue;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public boolean isKeyVisible() {
		return keyVisible;
	}

	/**
	 * Stored as 1/0, written in REPORT_INFO.xml as true/false: "0" or "false" (any case) hide the
	 * item, anything else, empty included, shows it.
	 */
	public void setKeyVisible(String keyVisible) {
		// Only the false forms hide the item, so null, empty and unknown text keep it visible.
		this.keyVisible = !CrObjectInfoBase.isFalse(keyVisible);
	}

	public boolean isKeyReqired() {
		return keyReqired;
	}

	/**
	 * "1" or "true" (any case) make the item required, anything else, empty included, optional.
	 */
	public void setKeyReqired(String keyReqired) {
		// Required only when XmlBoolean accepts the text. This is the opposite default to
		// setKeyVisible, where unknown text keeps the item visible.
		this.keyReqired = XmlBoolean.valueOf(keyReqired);
	}

	public String getVisibleExpression() {
		return visibleExpression;
	}

	public void setVisibleExpression(String visibleExpression) {
		this.visibleExpression = visibleExpression;
	}

	public String getKeyExpression() {
		return keyExpression;
	}

	public void setKeyExpression(String keyExpression) {
		this.keyExpression = keyExpression;
	}

	public String getTestExpression() {
		return testExpression;
	}

	public void setTestExpression(String testExpression) {
		this.testExpression = testExpression;
	}

	public String getKeyMemo() {
		return keyMemo;
	}

	public void setKeyMemo(String keyMemo) {
		this.keyMemo = keyMemo;
	}

	public int getKeyOrder() {
		return keyOrder;
	}

	public void setKeyOrder(int keyOrder) {
		this.keyOrder = keyOrder;
	}

	public int getKeyGroup() {
		return keyGroup;
	}

	public void setKeyGroup(int keyGroup) {
		this.keyGroup = keyGroup;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof CrObjectMetaBase)) {
			return false;
		}
		CrObjectMetaBase o = (CrObjectMetaBase) obj;
		// metaId is left out so a stored row equals a freshly read item. Adding a field here
		// changes which rows count as changed.
		return objectType == o.objectType && keyType == o.keyType && keyVisible == o.keyVisible
				&& keyReqired == o.keyReqired && keyOrder == o.keyOrder && keyGroup == o.keyGroup
				&& Objects.equals(objectId, o.objectId) && Objects.equals(keyCode, o.keyCode)
				&& Objects.equals(keyCaption, o.keyCaption) && Objects.equals(keyExplain, o.keyExplain)
				&& Objects.equals(enumValue, o.enumValue) && Objects.equals(defaultValue, o.defaultValue)
				&& Objects.equals(visibleExpression, o.visibleExpression)
				&& Objects.equals(keyExpression, o.keyExpression)
				&& Objects.equals(testExpression, o.testExpression) && Objects.equals(keyMemo, o.keyMemo);
	}

	@Override
	public int hashCode() {
		// Hashes a subset of the equals fields, which keeps equal objects on equal hashes. Items
		// that differ only in caption, flags or expressions share a hash.
		return Objects.hash(objectType, objectId, keyCode);
	}
}
