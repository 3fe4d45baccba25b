/*
 * Demo entry point that compiles "$value >= 0", binds variables as strings in an ExecutionContext,
 * executes the expression and prints the resulting operand.
 */
package net.obsavex.cloud.word.query.expr;

public class RpnParser 
{

	public static void main(String[] args) throws Exception 
	{
		//第1步:编译表达式
		CompiledExpression expression = Parser.compile("$value >= 0");
		
		//第2步:获取表达式的参数列表
		expression.getChildren();
		
		//第3步:获取表达式运算最终结果
		ExecutionContext context = new ExecutionContext();
		
		//参数赋值
		context.setVariable("$value", "-1");
		context.setVariable("$v2", "2.13");
		
		//运算结果
		RpnOperand result = expression.execute(context);
		System.out.println(result.toString());
		
	}
}
