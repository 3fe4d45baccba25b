/*
 * Declares accessors for a block record: id, code, name, type, level and owner each have a getter
 * and a setter, while caption and pid can only be read through this interface.
 */
package net.obsavex.cloud.word.model.xdb;

/**
 * 公共对象接口.
 * 
 */
public interface StockBlock {
	/**
	 * 模块的唯一标识符。
	 */
	public String getBlockId();

	public void setBlockId(String blockId);

	public String getCaption();

	public String getPid();

	/**
	 * 模块的代码
	 */
	public String getBlockCode();

	public void setBlockCode(String blockCode);

	/**
	 * 模块的显示名称。
	 */
	public String getBlockName();

	public void setBlockName(String blockName);

	/**
	 * 模块类型
	 */
	public String getBlockType();

	public void setBlockType(String blockType);

	/**
	 * <pre>模块在层次结构中的层次。</pre>
	 */
	public Integer getBlockLevel();

	public void setBlockLevel(Integer blockLevel);

	/**
	 * <pre>谁拥有该模块</pre>
	 */
	public String getOwner();

	public void setOwner(String owner);
}
