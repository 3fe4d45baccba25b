/*
 * Base element of a parsed expression holding its text, element type and the negate and qualified
 * flags; tokens, operators and functions extend it and share these fields.
 */
package net.obsavex.cloud.word.query.expr;

public class RpnElement 
{
	//元素字符串值
	String strValue;
	//元素类值
	ElementType elementType;
	//负号
	private boolean negate;
	private boolean qualified;
	
	//构造函数
	public RpnElement(String value)
	{
		this.strValue = value;
		this.negate = false;
		// elementType stays null here, so isNull returns false until setElementType runs.
		qualified = false;		
	}
	
	public RpnElement(RpnToken value)
	{
		this.strValue = value.getStrValue();
		this.elementType = value.getElementType();
		// When value is an RpnToken this calls its override, so the copied flag comes from the
		// token's negate2 field.
		this.negate = value.isNegate();
		this.qualified = value.isQualified();
	}
	
	//元素字符串值
	public String getStrValue()
	{
		return strValue;
	}
	
	public void setStrValue(String value)
	{
		strValue = value;
	}
	
	//元素类型
	public ElementType getElementType()
	{
		return elementType;
	}
	
	public void setElementType(ElementType value)
	{
		elementType = value;
	}
	
	//负号标志, 前置负号
	public boolean isNegate()
	{
		return negate;
	}
	
	public String toString() 
	{
		return strValue;
	}

	public boolean isNull() 
	{
		if (this.getElementType() == ElementType.Null) 
		{
			return true;
		}
		return false;
	}

	public boolean isQualified()
	{
		return qualified;
	}
	
	public void setQualified(boolean value)
	{
		qualified = value;
	}

}
