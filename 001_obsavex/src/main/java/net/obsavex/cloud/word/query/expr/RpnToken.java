/*
 * Lexer token that adds a constant value, qualifier, precedence, associativity and operator index
 * to the base element; operands, operators and functions are built from tokens and copy these
 * fields.
 */
package net.obsavex.cloud.word.query.expr;

import java.math.BigDecimal;

public class RpnToken extends RpnElement 
{
	private double constValue;
	private BigDecimal decimalConstant;
	public BigDecimal getDecimalConstant()
	{
		return decimalConstant;
	}
	
	public void setDecimalConstant(BigDecimal value)
	{
		this.decimalConstant = value;
		// constValue follows a non-null decimal so both views agree; setConstValue does not update
		// decimalConstant.
		if (value != null)
			this.constValue=value.doubleValue();
	}
	
	String qualifier; 
	int precedence; 
	Association association;
	int opIndex; 
	boolean negate2; 

	public RpnToken() 
	{
		super("");
		// An empty token has Null type, no operator index (-1) and no associativity.
		super.setElementType(ElementType.Null);
		this.qualifier = "";
		this.precedence = 0;
		this.opIndex = -1;
		this.association = Association.NA;
		this.negate2 = false;
	}

	public RpnToken(String value) 
	{
		super(value);
		super.setElementType(ElementType.Identifier);
		this.qualifier = "";
		this.precedence = 0;
		this.opIndex = -1;
		this.association = Association.NA;
	}

	public boolean IsOperator() 
	{
		// Relies on the order of ElementType values: Operator and every type with a higher value
		// count as operators.
		if (super.getElementType().value() >= ElementType.Operator.value()) 
			return true;
		return false;
	}

	public boolean isNegate() 
	{
		// Overrides the base flag with negate2, which setNegate writes.
		return this.negate2; 
	}
	
	public void setNegate(boolean value) 
	{
		this.negate2 = value; 
	}

	public Association getAssociation() 
	{
		return this.association;
	}
	public void setAssociation(Association value) 
	{
		this.association = value;
	}
	
	//运算优先级
	public int getPrecedence() 
	{
		return this.precedence;
	}
	
	public void setPrecedence(int value) 
	{
		this.precedence = value;
	}
	
	//如果是常量
	public double getConstValue() 
	{
		return this.constValue;
	}
	
	public void setConstValue(double value) 
	{
		this.constValue = value;
	}
	
	public int getOpIndex() 
	{
		return this.opIndex;
	}
	
	public void setOpIndex(int value) 
	{
		this.opIndex = value;
	}

	public String isQualifier() 
	{
		String str = "";
		if (super.isQualified()) 
		{
			// Returns the qualifier only after setQualified(true), for example through
			// setQualifier; otherwise it returns an empty string.
			str = this.qualifier;
		}
		return str;
	}
	
	public void setQualifier(String value) 
	{
		this.qualifier = value;
		// Marks the token as qualified even when value is empty.
		super.setQualified(true);
	}

	
	public String  toString()
	{
		// The type and text are joined with no separator, and a qualifier is added after a space.
		String s = super.getElementType() + super.getStrValue();
		if (this.qualifier.length() > 0) 
		{
		    s = s + ' ' + this.qualifier;
		}
		return s;
	}

}
