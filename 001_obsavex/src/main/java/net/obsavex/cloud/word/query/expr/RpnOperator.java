/*
 * Operator element built from a token, copying its precedence and associativity; the operator
 * type, group and conditional jump target are set afterwards through setters and default to null
 * and zero.
 */
package net.obsavex.cloud.word.query.expr;

public class RpnOperator extends RpnElement 
{
	//运算符类型
	OperatorType opType; 
	//运算符分类
	OperatorGroup opGroup; 
	//运算符结合性
	Association association;
	//运算符优先级
	int precedence; 
	//条件跳转位置
	int condGoto;

	RpnOperator(RpnToken token) 
	{
		super(token);
		this.precedence = token.getPrecedence();
		this.association = token.getAssociation();
	}

	 //是否单目
	public boolean isMonadic() 
	{
	   // Only a precedence of exactly 16 counts as unary; any other value returns false.
	   if (this.precedence == 16) 
	   {
		  return true;
	   }
	   return false;
	}

	public OperatorType getOpType() 
	{ 
		return opType; 
	}
	public void setOpType(OperatorType value) 
	{ 
		opType = value; 
	}

	public OperatorGroup getOpGroup() 
	{ 
		return opGroup; 
	}
	public void setOpGroup(OperatorGroup value) 
	{ 
		opGroup = value; 
	}


	public int getCondGoto() 
	{ 
		return condGoto; 
	}
	public void setCondGoto(int value) 
	{ 
		condGoto = value; 
	}

	//只读属性
	public Association getAssociation() 
	{ 
		return association; 
	}

	//重写
	public String toString() 
	{
		String s = String.format("%s %s", super.getElementType(), super.getStrValue());
		if (this.opGroup == OperatorGroup.Conditional) 
		{
			// 32 is added to condGoto as integers before appending, so condGoto 5 appends 37.
			s = s + (32 + condGoto);
		}
		return s;
	}

	/**
	 * Turns a comparison into its logical opposite, e.g. > becomes <=; other types stay unchanged.
	 */
	public void negate() 
	{
	   // Each comparison maps to its opposite, so calling negate twice restores the original type,
	   // for example CompGreater to CompLessThanEqual and back.
	   switch (opType) 
	   {
		  case CompEqual:
			 this.opType = OperatorType.CompNotEqual;
			 break;

		  case CompNotEqual:
			 this.opType = OperatorType.CompEqual;
			 break;

		  case CompGreater:
			 this.opType = OperatorType.CompLessThanEqual;
			 break;

		  case CompGreaterEqual:
			 this.opType = OperatorType.CompLessThan;
			 break;

		  case CompLessThan:
			 this.opType = OperatorType.CompGreaterEqual;
			 break;

		  case CompLessThanEqual:
			 this.opType = OperatorType.CompGreater;
			 break;

		  default:
			 break;
	   }
	}
}
