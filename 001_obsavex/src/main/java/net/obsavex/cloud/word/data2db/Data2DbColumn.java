/*
 * Holds one database column definition built from a mapping item. The constructor derives the
 * name, type, comment, concept, select options, encoding flag and primary-key flag from the item,
 * while key, autoIncr and sectionMap are left to setters. Name and data type are upper-cased on
 * construction only.
 */
package net.obsavex.cloud.word.data2db;

import net.obsavex.cloud.word.util.PkMapInfoUtil;

import org.apache.commons.lang3.StringUtils;
import org.xbrl.word.template.mapping.ControlType;
import org.xbrl.word.template.mapping.IMapInfo;
import org.xbrl.word.template.mapping.MapItemType;

/**
 * 数据表定义列
 * 
 *
 */
public class Data2DbColumn {

	//列名
	private String name;
	/**
	 * Name of the mapping item the column came from.
	 */
	private String map;
	private String dataType;
	/**
	 * Set through setKey, independently of pk, which the constructor fixes.
	 */
	private boolean key = false;
	private boolean autoIncr;
	private String comment;
	private String concept;
	private MapItemType itemType;
	//此列对应的文本块映射
	private IMapInfo sectionMap;
	//控件的选项值
	private String selectOption;
	//是否对值编码
	private boolean encode;
	//是否主键
	private boolean pk;
	
	public boolean isEncode()
	{
		return encode;
	}

	public Data2DbColumn(String name, MapItemType itemType)
	{
		this.name = StringUtils.upperCase(name);
		this.map = itemType.getName();
		this.itemType = itemType;

		this.dataType = StringUtils.upperCase(itemType.getColumnType());
		// E.g. column comment "Total assets [member]" becomes "Total assets".
		this.comment = StringUtils.replace(itemType.getColumnComment(), " [member]", "");
		this.concept = itemType.getBaseConcept();
		selectOption = itemType.getSelectOptions();
		this.encode = itemType.getEncodeValue();
		this.pk = PkMapInfoUtil.isPK(itemType);
	}
	
	public String getSelectOption() {
		return selectOption;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Unlike the constructor, this stores the name without upper-casing.
	 */
	public void setName(String name)
	{
		this.name = name;
	}


	public String getDataType()
	{
		return dataType;
	}

	/**
	 * Stored as given, while isDateType matches only the exact upper-case "DATE".
	 */
	public void setDataType(String dataType)
	{
		this.dataType = dataType;
	}

	public boolean isKey()
	{
		return this.key;
	}

	public void setKey(boolean isKey)
	{
		this.key = isKey;
	}

	public boolean isAutoIncr()
	{
		return autoIncr;
	}

	public void setAutoIncr(boolean isAutoIncr)
	{
		this.autoIncr = isAutoIncr;
	}

	public String getMap()
	{
		return this.map;
	}

	public String getComment()
	{
		return this.comment;
	}
	
	public boolean isDateType(){
		if("DATE".equals(this.dataType)){
			return true; 
		}else{
			return false;
		}
	}
	
	public String getConcept(){
		return this.concept;
	}
	
	public boolean isFileControl(){
		if(itemType!=null){
			if(itemType.getControlType()==ControlType.File){
				return true;
			}else{
				return false;
			}
		}
		return false;
	}

	public IMapInfo getSectionMap() {
		return sectionMap;
	}

	public void setSectionMap(IMapInfo sectionMap) {
		this.sectionMap = sectionMap;
	}

	public boolean isPK() {
		return pk;
	}
}
