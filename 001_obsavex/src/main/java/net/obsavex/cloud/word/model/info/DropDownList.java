/*
 * Pairs the text shown for one drop-down option with the value that option stands for.
 */
package net.obsavex.cloud.word.model.info;

/**
* @ClassName: DropDownList 
* @Description: 下拉框选择java对象
 */
public class DropDownList {

	private String text;
	private String value;
	
	/**
	 * Leaves text and value null, to be filled through the setters.
	 */
	public DropDownList(){}
	
	public DropDownList(String text,String value){
		this.text=text;
		this.value=value;
	}
	
	/** 获得下拉框选择显示值**/
	public String getText() {
		return text;
	}
	/** 设置下拉框选择显示值**/
	public void setText(String text) {
		this.text = text;
	}
	/** 获得下拉框选择值**/
	public String getValue() {
		return value;
	}
	/** 设置下拉框选择值**/
	public void setValue(String value) {
		this.value = value;
	}
}
