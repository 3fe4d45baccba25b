/*
 * Holds one value during expression evaluation, with flags marking which views of it are valid:
 * text, double, BigDecimal, boolean or null. The constructors and setValue overloads set those
 * flags: text is parsed to a decimal when it can be, a double sets only the numeric view, and a
 * BigDecimal sets both the numeric and decimal views. toString and getStrValue then choose which
 * view to print from these flags.
 */
package net.obsavex.cloud.word.query.expr;

import java.math.BigDecimal;

import org.apache.commons.lang.StringUtils;
import org.xbrl.word.report.ObsavexStringUtils;
import org.xbrl.word.utils.Decimal;
import org.xbrl.word.utils.MutableDecimal;

public class RpnOperand 
{
	boolean stringType;
	boolean numeric;
	boolean nullFlag;
	boolean decimal;
	boolean booleanFlag;
	String stringValue;
	String fieldName;
	double numValue;
	BigDecimal decimalValue;
	
	public boolean isDecimal()
	{
		return decimal;
	}
	
	public BigDecimal getDecimalValue()
	{
		if (decimalValue == null)
		{
			// A zero numValue returns BigDecimal.ZERO without caching it; any other value, such as
			// 2.5, is converted once and kept, while a NaN numValue makes BigDecimal.valueOf throw
			// NumberFormatException.
			if (numValue == 0)
				return BigDecimal.ZERO;
			else
				decimalValue = BigDecimal.valueOf(numValue);
		}
		return decimalValue;
	}
	
	public void setValue(BigDecimal value)
	{
		this.decimalValue = value;
		this.nullFlag = false;
		this.numValue = (value!= null)? value.doubleValue() : 0;
		// A null value leaves numValue at 0 and the text empty but still numeric; the BigDecimal
		// constructor marks it as null afterwards.
		this.stringValue = (value!= null)? value.toPlainString() : "";
		this.stringType = false;
		this.numeric = true;
		this.decimal = true;
	}
	
	public RpnOperand() 
	{
		// An empty operand counts as both string and numeric, with empty text and a value of 0.
		this.nullFlag = false;
		this.stringValue = "";
		this.stringType = true;
		this.numeric = true;
		this.numValue = 0;
	}

	public boolean isBoolean() 
	{
		return booleanFlag;
	}

	public String toString() 
	{
		if (nullFlag) 
		{
			return "";
		}
		if (numeric) 
		{
			if (booleanFlag) 
			{
				// Boolean operands store 1 for true; any other number prints false.
				return ((numValue == 1) ? "true" : "false");
			}
			if (decimal && decimalValue != null)
			{
				return decimalValue.toPlainString();
			}
			return Double.toString(numValue);
		}
		return stringValue;
	}

	///<summary>
	///设置运算对象值,string type
	///</summary>
	///<param name="value"></param>
	public RpnOperand(String value) 
	{
		setValue(value);
	}
	
	public RpnOperand(double value) 
	{
		setValue(value);
	}
	
	public RpnOperand(BigDecimal value) 
	{
		setValue(value);
		// This must come after setValue, which clears nullFlag.
		this.nullFlag = value == null;
	}
	
	///<summary>
	///设置运算对象值,boolean type
	///</summary>
	///<param name="value">值</param>
	///<param name="isBoolean">是否布尔值对象</param>
	public RpnOperand(double value, boolean isBoolean) 
	{
		setValue(value);
		this.booleanFlag = isBoolean;
	}
	
	public void  setValue(String value) 
	{
	   nullFlag = false;
	   this.stringValue = value;
	   this.stringType = true;
	   MutableDecimal outValue = new MutableDecimal();
	   // Only non-empty text is trimmed, so " 2.13 " parses to 2.13 while stringValue keeps the
	   // spaces.
	   if(Decimal.tryParse(!StringUtils.isEmpty(stringValue) ? stringValue.trim() : stringValue, outValue))
	   {
		this.decimalValue = outValue.value;
 		this.decimal = true;
		this.numValue = outValue.value.doubleValue();
		this.numeric = true;
	   }
	   else
	   {
	   // On a failed parse the numeric and decimal flags are cleared and numValue becomes NaN.
	   this.numValue = Double.NaN;
	   this.numeric = false;
	   this.decimal = false;
	   this.decimalValue = null;
	   }
	}
	
	public void setValue(double value) 
	{
		nullFlag = false;
		this.numValue = value;
		this.stringType = false;
		this.numeric = true;
	}
	
	///<summary>
	///设置运算对象值,token type
	///</summary>
	///<param name="token">令牌</param>
	public RpnOperand(RpnToken token) 
	{
		this.nullFlag = false;
		if (token.getElementType() == ElementType.Constant) 
		{
			this.stringType = false;
			this.numValue = token.getConstValue();
			if (token.getDecimalConstant() != null)
			{
				this.decimalValue = token.getDecimalConstant();
				this.decimal = true;
			}
			this.numeric = true;
		} 
		else if (token.getElementType() == ElementType.HexLiteral) 
		{
			// A hex literal keeps its text and is numeric unless the constant is NaN; the decimal
			// flag is not set, so toString prints Double.toString of the number.
			this.stringType = true;
			this.stringValue = token.getStrValue();
			this.numValue = token.getConstValue();
			if (token.getDecimalConstant() != null)
			{
				this.decimalValue = token.getDecimalConstant();
			}
			if (!Double.isNaN(token.getConstValue())) 
			{
				this.numeric = true;
			}
		} 
		else 
		{
			if (token.isNull()) 
			{
				nullFlag = true;
				this.numeric = false;
				this.stringType = false;
				this.numValue = Double.NaN;
			} 
			else 
			{
				this.stringType = true;
				this.stringValue = token.getStrValue();
				MutableDecimal outValue = new MutableDecimal();
				   // Unlike setValue(String), the text is not trimmed here and the decimal flag
				   // stays false even when parsing succeeds.
				   if(Decimal.tryParse(stringValue, outValue))
				   {
					this.decimalValue = outValue.value;
					this.numValue = outValue.value.doubleValue();
					this.numeric = true;
				   }
				   else
				   {
				   this.numValue = Double.NaN;
				   }
			}
		}
	}

	
	public boolean isString() 
	{
		return this.stringType;
	}

	public boolean isNumeric() 
	{
		return this.numeric;
	}

	public String getFieldName() 
	{
		return fieldName;
	}
	
	public void setFieldName(String value)
	{
		fieldName = value;
	}
	
	///<summary>
	///获取运算对象值String形式
	///</summary>
	public String getStrValue() 
	{
		String stringValue = this.stringValue;
		if (!stringType && decimalValue != null)
		{
			// Only non-string decimals go through FormatComma; toString prints the same value with
			// toPlainString alone.
			stringValue = ObsavexStringUtils.FormatComma(decimalValue.toPlainString());
		}
		else if (!stringType)
		{
			stringValue = Double.toString(this.numValue);
		}
		return stringValue;
	}

	///<summary>
	///获取运算对象值double形式
	///</summary>
	public double getNumValue() 
	{
		return this.numValue;
	}

	public boolean isNull() 
	{
		return this.nullFlag;
	}

	///<summary>
	///获取运算对象值char形式
	///</summary>
	public char charValue() 
	{
		char c = 0;
		if (stringType && stringValue.length() > 0) 
		{
			c = stringValue.charAt(0);
		} 
		else if (numeric) 
		{
			// Numbers below Character.MAX_VALUE are cast with truncation, so 65.9 gives 'A';
			// larger values and non-numeric operands give character 0.
			if (numValue < Character.MAX_VALUE) 
			{
				c = (char) numValue;
			}
		}
		return c;
	}

}
