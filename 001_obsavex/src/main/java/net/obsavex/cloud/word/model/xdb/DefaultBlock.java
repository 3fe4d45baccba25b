/*
 * Tree node for a StockBlock that builds a display caption from its code, name and level. It
 * exposes "nocheck" and "open" flags to both fastjson and Jackson, where level 0 nodes are
 * uncheckable and always open. It orders nodes by type (nulls first, then descending) and then by
 * code ascending.
 */
package net.obsavex.cloud.word.model.xdb;

import com.alibaba.fastjson.annotation.JSONField;

import org.codehaus.jackson.annotate.JsonProperty;

public class DefaultBlock implements Comparable<DefaultBlock>, StockBlock {

	private String blockId;

	private String pid;

	private String blockCode;

	private String blockName;

	private String blockType;

	private Integer blockLevel;

	private String owner;

	private boolean checked;

	private boolean open;

	public DefaultBlock() {
	}

	/**
	 * Null level counts as 0. For "SSE_IND", levels 0 and 1 show only the name; level 2 with code
	 * "C:39" and name "X" shows "C X". Every other case (including level 2 without ':') gives
	 * "code name" when level > 0 and just the name otherwise.
	 */
	@Override
	public String getCaption() {
		int level = getBlockLevel() != null ? getBlockLevel() : 0;
		if ("SSE_IND".equals(blockType)) {
			switch (level) {
			case 0:
			case 1:
				return getBlockName();
			case 2:
				if (getBlockCode() != null && getBlockCode().contains(":"))
					return getBlockCode().substring(0, getBlockCode().indexOf(":")) + " " + getBlockName();
				break;
			default:
				break;
			}
		}
		return level > 0 ? getBlockCode() + " " + getBlockName() : getBlockName();
	}

	@Override
	public String getBlockId() {
		return blockId;
	}

	@Override
	public void setBlockId(String blockId) {
		this.blockId = blockId;
	}

	@Override
	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	@Override
	public String getBlockCode() {
		return blockCode;
	}

	@Override
	public void setBlockCode(String blockCode) {
		this.blockCode = blockCode;
	}

	@Override
	public String getBlockName() {
		return blockName;
	}

	@Override
	public void setBlockName(String blockName) {
		this.blockName = blockName;
	}

	@Override
	public String getBlockType() {
		return blockType;
	}

	@Override
	public void setBlockType(String blockType) {
		this.blockType = blockType;
	}

	@Override
	public Integer getBlockLevel() {
		return blockLevel;
	}

	@Override
	public void setBlockLevel(Integer blockLevel) {
		this.blockLevel = blockLevel;
	}

	@Override
	public String getOwner() {
		return owner;
	}

	@Override
	public void setOwner(String owner) {
		this.owner = owner;
	}

	/**
	 * Null-safe level that treats a missing level as 0; used by the JSON flags.
	 */
	int getBlockLevelValue() {
		return blockLevel != null ? blockLevel : 0;
	}

	/**
	 * True for level 0 or any negative level, so only nodes at level 1 or deeper can be checked.
	 */
	@JSONField(name = "nocheck")
	@JsonProperty("nocheck")
	public boolean isNoCheck() {
		if (getBlockLevelValue() < 1)
			return true;
		return false;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	/**
	 * A level 0 node reports open no matter what setOpen stored.
	 */
	@JsonProperty("open")
	public boolean isOpen() {
		// 根节点默认打开
		return getBlockLevelValue() == 0 || open;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}

	/**
	 * A null argument returns 1. Types are compared and the sign is inverted, so "B" sorts before
	 * "A" and a null type sorts before any non-null type. Equal types fall back to ascending code
	 * order, and a null code on this node returns -1.
	 */
	@Override
	public int compareTo(DefaultBlock o) {
		if (o == null)
			return 1;
		int result = getBlockType() == null ? (o.getBlockType() == null ? 0 : 1)
				: o.getBlockType() == null ? -1 : getBlockType().compareTo(o.getBlockType());
		if (result == 0)
			return getBlockCode() != null ? getBlockCode().compareTo(o.getBlockCode()) : -1;
		else
			return -result;
	}

}
