/*
 * Compiles an expression into a CompiledExpression holding its tokens and an output list of RPN
 * elements, using a shunting-yard pass over the tokens from an ITokeniser. Operands go straight to
 * the output. Operators pass through OperatorStack, which emits them by precedence and
 * association. ExprFrame records track each function call and how many operands its current
 * argument has seen. Each "?" and ":" is emitted inline as an operator whose condGoto jump target
 * is patched once its branch or the enclosing argument, group or expression ends.
 */
package net.obsavex.cloud.word.query.expr;

import java.util.List;
import java.util.Stack;

import org.apache.commons.lang.StringUtils;

/**
 * Parser for expressions
 */
public class Parser
{
    /**
     * Convert to Reverse Polish Notation (RPN).
     * 
     * @param expr
     *            Expression to convert to RPN.
     * @return Compiled expression.
     * @throws Exception
     */
    public static CompiledExpression compile( String expr )
            throws Exception
    {
        MathParser tokeniser = new MathParser();
        // "fn:" is removed and "string-length" is renamed to "length" anywhere in the text,
        // including inside quoted literals. A null expression compiles as the empty string.
        expr = expr == null ? "" : expr.replace( "fn:", "" );
        expr = expr.replace( "string-length", "length");
        return toRpn(tokeniser, expr, false);
    }
    
    /**
     * Convert to Reverse Polish Notation (RPN).
     * 
     * @param expr
     *            Expression to convert to RPN.
     * @return Compiled expression.
     * @throws Exception
     */
    static CompiledExpression toRpn( ITokeniser tokeniser, String expr, boolean tokenOnly )
            throws Exception
    {
        // opStack holds operators, groups and functions not yet emitted. rpnStack holds ":" tokens
        // whose condGoto is still open. frameStack saves the enclosing frame when a function or
        // group starts.
        Stack<RpnToken> opStack = new Stack<RpnToken>();
        Stack<RpnToken> rpnStack = new Stack<RpnToken>();
        Stack<ExprFrame> frameStack = new Stack<ExprFrame>();
        ExprFrame frame = new ExprFrame();
        
        CompiledExpression compiledExpr = new CompiledExpression();
        List<RpnElement> rpnTokens = compiledExpr.getRpnElements();
        
        // OperatorStack shares opStack and the output list, so everything it pops is written
        // straight into rpnTokens.
        OperatorStack operatorStack = new OperatorStack( opStack, tokeniser, rpnTokens );

        frame.stackBase = 0;
        frame.argCount = 0;
        frame.function = null;

        // Removing "fn:" again means a direct call to toRpn gets the same treatment as compile.
        expr = expr.replace( "fn:", "" );

        List<RpnToken> tokens = tokeniser.tokenise( expr );
        
        compiledExpr.setTokens( tokens );
        
        for ( int tokIndex = 0; tokIndex < tokens.size(); tokIndex++ )
        {
            RpnToken tok = tokens.get( tokIndex );

            switch ( tok.elementType )
            {
                case Literal:
                case Constant:
                case HexLiteral:
                case UCLiteral:
                    rpnTokens.add( tok );

                    // Operands are counted per argument so that "," and ")" can tell an empty
                    // argument from a filled one.
                    if ( frame.function != null )
                        frame.argCount++;
                    break;

                case Identifier:
                    rpnTokens.add( tok );

                    if ( frame.function != null )
                        frame.argCount++;

                    break;

                case Function:
                    // A nested call counts as one operand of the enclosing argument. The outer
                    // frame is then saved with the current rpnStack height, and a fresh frame
                    // starts for this call.
                    if ( frame.function != null )
                        frame.argCount++;

                    frame.stackBase = rpnStack.size();
                    frameStack.push( frame );
                    frame = new ExprFrame();
                    frame.argCount = 0;
                    frame.function = new RpnFunction( tok );

                    opStack.push( tok );
                    break;

                case Argument:
                    if ( frame.function == null )
                        throw new Exception( "No matching Function token for Argument token" );

                    frame.function.argCount++;
                    // An argument with no operand, such as the first one in f(,x), still gets an
                    // empty RpnToken in the output so positions line up.
                    if ( frame.argCount == 0 )
                        rpnTokens.add( new RpnToken() );

                    frame.argCount = 0;
                    // Pending operators of the finished argument are emitted down to the Function.
                    // Then every ":" opened since the call began jumps to the current output size,
                    // the start of the next argument.
                    operatorStack.popOperators(true);

                    if ( opStack.peek().elementType != ElementType.Function )
                        throw new Exception( "No matching function for argument" );

                    while ( rpnStack.size() > frameStack.peek().stackBase )
                    {
                        RpnToken rpnToken = rpnStack.pop();
                        RpnOperator op = (RpnOperator) rpnTokens.get( rpnToken.getOpIndex() );
                        op.condGoto = rpnTokens.size(); 
                    }

                    break;

                case GroupStart:
                    // A plain group pushes the current frame itself rather than a new one. Operand
                    // counting for an enclosing function therefore carries on inside the
                    // parentheses, and only stackBase is changed.
                    opStack.push( tok );
                    frame.stackBase = rpnStack.size();
                    frameStack.push( frame );
                    break;

                case GroupEnd:
                    // Operators inside the group are emitted first, so the "(" or Function that
                    // opened it is on top when popped.
                    operatorStack.popOperators(true);
                    ElementType eType = ElementType.Null;

                    if ( opStack.size() > 0 )
                    {
                        tok = opStack.pop();
                        eType = tok.elementType;
                    }

                    if ( eType == ElementType.GroupStart )
                    {
                        // A group token carrying negate2 is itself appended to the output after
                        // the group's contents.
                        if ( tok.negate2 )
                            rpnTokens.add( tok );
                    }
                    else if ( eType == ElementType.Function )
                    {
                        // Only "," counts the earlier arguments, so the last one is counted here.
                        // For f(a,b) the comma gives 1 and ")" gives 2, while f() stays at 0.
                        if ( frame.argCount > 0 )
                            frame.function.argCount++;

                        rpnTokens.add( frame.function );
                    }
                    else if ( eType == ElementType.CondTrue )
                        throw new Exception( "False condition missing from conditional expression" );
                    else
                        throw new Exception( "Unmatched perentheses: " + expr );

                    frame = frameStack.pop();

                    while ( rpnStack.size() > frame.stackBase )
                    {
                        tok = rpnStack.pop();
                        RpnOperator op = (RpnOperator) rpnTokens.get( tok.getOpIndex() );

                        // Open ":" jumps inside a call point at the function element just added
                        // (size - 1). Inside a plain group they point past the group's end.
                        if ( eType == ElementType.Function )
                            op.condGoto = rpnTokens.size() - 1;
                        else
                            op.condGoto = rpnTokens.size();
                    }

                    break;

                case Operator:
                    
                    operatorStack.pushOperator( tok );

                    break;

                case CondTrue:
                    // The "?" goes onto the operator stack, and the first "?" while no mark is set
                    // records the mark. Its operator is also emitted at once, with opIndex keeping
                    // its output position for the patch made at ":".
                    operatorStack.pushOperator( tok );
                    operatorStack.mark();

                    RpnOperator op = tokeniser.createOperator(tok);

                    tok.opIndex = rpnTokens.size();
                    rpnTokens.add( op );
                    break;

                case CondFalse:
                    // popOperators(false) emits the true branch's operators but stops at the "?".
                    // The ":" operator is then emitted and queued on rpnStack. The matching "?"
                    // gets condGoto equal to the output size, which is the first element of the
                    // false branch.
                    operatorStack.popOperators(false);                    

                    op = tokeniser.createOperator(tok);

                    tok.opIndex = rpnTokens.size();
                    rpnTokens.add( op );
                    rpnStack.push( tok );

                    eType = ElementType.Null;

                    if ( opStack.size() > 0 )
                    {
                        tok = opStack.pop();
                        eType = tok.elementType;
                    }

                    if ( eType != ElementType.CondTrue )
                        throw new Exception( "True condition missing from conditional expression" );

                    op = (RpnOperator) rpnTokens.get( tok.getOpIndex() );
                    op.condGoto = rpnTokens.size();

                    break;

                case Assignment:
                    // Assignments go on the stack without popping anything, and pushOperator never
                    // pops past them. They are emitted only by popOperators or the final drain.
                    opStack.push( tok );
                    break;

                default:
                    throw new Exception( "Unknown Token type: " + tok.toString() );
            }
        }

        // At the end the remaining branch operators are emitted, every open ":" jumps to the end
        // of the output, and the operator stack is drained. A leftover "(" or "?" makes the
        // expression invalid.
        operatorStack.popOperators(false);

        while ( rpnStack.size() > 0 )
        {
            RpnToken rpnToken = rpnStack.pop();
            RpnOperator op = (RpnOperator) rpnTokens.get( rpnToken.getOpIndex() );
            op.condGoto = rpnTokens.size();
        }

        while ( opStack.size() != 0 )
        {
            RpnToken rpnTok = opStack.pop();
            if ( StringUtils.equals(rpnTok.getStrValue(),"(") )
                throw new Exception( "Unmatched perentheses: " + expr );

            if ( rpnTok.elementType == ElementType.CondTrue )
                throw new Exception( "False condidtion missing from condition expression" );

            RpnOperator op = tokeniser.createOperator(rpnTok);
            rpnTokens.add( op );
        }

        return compiledExpr;
    }

    /**
     * Expression parsing frame
     */
    private static class ExprFrame
    {
        /** Function argument count holder */
        int argCount;
        /** Conditional operator stack base */
        int stackBase;
        /** Current function */
        RpnFunction function;
    }

    /**
     * Utility class for handling operator precedence
     */
    private static class OperatorStack
    {
        private Stack<RpnToken> stack;
        private List<RpnElement> rpnElements;
        private ITokeniser tokeniser;
        /**
         * markIndex is -1 while no mark is set. It holds a stack size at which popOperators(false)
         * stops.
         */
        private int markIndex;

        /**
         * Constructor for Operator stack
         */
        OperatorStack(Stack<RpnToken> stack, ITokeniser tokeniser, List<RpnElement> rpnElements)
        {
            this.stack = stack;
            this.tokeniser = tokeniser;
            this.rpnElements = rpnElements;
            markIndex = -1;
        }

        /**
         * Mark Operator stack position
         */
        void mark()
        {
            // Only the first mark is recorded; later calls keep it until a GroupStart or Function
            // at that stack size clears it.
            if (markIndex < 0)
                markIndex = stack.size() - 1;
        }

        /**
         * Push an operator to stack
         * 
         * @param token
         *            Operator to push
         * @throws Exception
         */
        void pushOperator(RpnToken token) throws Exception
        {
            while (stack.size() != 0)
            {
                RpnToken stackTok = stack.peek();
                ElementType eType = stackTok.elementType;

                // The stack top is emitted while its precedence is at least the new token's,
                // except that equal precedence stays for right association. Groups, functions,
                // assignments and a "?" under another "?" are never popped here. E.g. in "a*b-c"
                // the "-" (7) emits "*" (8) first, while "2**3**2" keeps both "**" so they come
                // out right to left.
                if (token.precedence > stackTok.precedence
                        || eType == ElementType.GroupStart
                        || eType == ElementType.Function
                        || eType == ElementType.Assignment
                        || (eType == ElementType.CondTrue && token.elementType == ElementType.CondTrue)
                        || (token.association == Association.Right && token.precedence == stackTok.precedence))
                    break;

                RpnToken tok = stack.pop();

                RpnOperator op = tokeniser.createOperator(tok);
                rpnElements.add(op);
            }

            stack.push(token);
        }

        /**
         * Pop operator(s) from the Stack
         * 
         * @param closingBracket
         *            true to pop past the mark and conditional operators
         * @throws Exception
         */
        void popOperators(boolean closingBracket) throws Exception
        {
            while (stack.size() > 0)
            {
                ElementType stackItemType = stack.peek().elementType;

                // Without a closing bracket, popping stops at the mark or at any "?" or ":". With
                // one, it continues to the nearest "(" or Function, which is left on the stack for
                // the caller to pop.
                if (!closingBracket && (stack.size() == markIndex || stackItemType == ElementType.CondTrue || stackItemType == ElementType.CondFalse))
                    break;

                if (stackItemType == ElementType.GroupStart
                        || stackItemType == ElementType.Function)
                {
                    if (stack.size() == markIndex)
                        markIndex = -1;
                    break;
                }
                else
                {
                    RpnToken tok = stack.pop();
                    RpnOperator op = tokeniser.createOperator(tok);
                    rpnElements.add(op);
                }
            }
        }

    }
}
