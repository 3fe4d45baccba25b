/*
 * Function element taking its name and qualifier from a token, with an argument count that starts
 * at zero.
 */
package net.obsavex.cloud.word.query.expr;

/**
 * RPN函数元素
 */
public class RpnFunction extends RpnElement 
{	
	//函数参数个数
	int argCount;

	public RpnFunction(RpnToken value) 
	{
		super(value);
		this.qualifier = value.qualifier;
		this.argCount = 0;
	}

	public String getName() 
	{
		return super.getStrValue();
	}
	
	public String toString() 
	{
		// A function named SUM with argCount 0 prints as SUM[0].
		return (strValue + "[" + argCount + "]");
	}
	
	public int getArgCount()
	{
		return argCount;
	}
	
	String qualifier;
	
	public String getQualifier() 
	{
		return qualifier;
	}
}
