/*
 * Turns an expression string into a list of classified RpnToken objects, and later builds the
 * RpnOperator for each operator token. tokenise first calls splitTokens to cut the text at
 * operator characters and quotes. It then trims each piece, merges doubled quotes, folds a skipped
 * "!", "^" or "\" and the "<>" form into a negate2 flag, glues a held sign onto the next piece,
 * and merges an identifier followed by "(" into one Function token. classifyToken sets each
 * token's element type, literal value, qualifier, precedence and association, using
 * decodeHexLiteral for hex forms. createOperator is called afterwards on operator tokens to fill
 * in the operator group and type from the token text.
 */
package net.obsavex.cloud.word.query.expr;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.xbrl.word.utils.Decimal;

public class MathParser implements ITokeniser
{
    /**
     * Precedence shared by all seven assignment operators in operatorPrecedences; classifyToken
     * compares against it to retype those operators as Assignment with right association.
     */
    static int assignmentPrecedence = 1;

    // operator precedences
    private int[] operatorPrecedences = {
    // , ( ) !
            0, 0, 0, 16,
            // : ? || &&
            2, 2, 3, 4,
            // | ^ &
            5, 5, 5,
            // = == < <= > >=
            6, 6, 6, 6, 6, 6,
            // << >> <<= >>= <>
            6, 6, 6, 6, 6,
            // + -
            7, 7,
            // * / // %
            8, 8, 8, 8,
            // **
            9,
            // := += -= *= /= //= %=
            1, 1, 1, 1, 1, 1, 1 };

    // operator strings
    private String[] allOperators = { ",", "(", ")", "!", ":", "?", "||",
            "&&", "|", "^", "&", "=", "==", "<", "<=", ">", ">=", "<<", ">>",
            "<<=", ">>=", "<>", "+", "-", "*", "/", "//", "%", "**", ":=",
            "+=", "-=", "*=", "/=", "//=", "%=" };

    // operators by type
    private String arithmeticOperators[] = { "+", "-", "*", "/", "//", "%",
            "**" };
    /**
     * Holds "!=", which splitTokens cannot produce as one piece outside a string; createOperator
     * writes that text onto a negated "=" before calling isComparison, so it must be listed here.
     */
    private String comparisonOperators[] = { "=", "==", "!=", "<", "<=", ">",
            ">=", "<<", ">>", "<<=", ">>=", "<>" };
    private String logicalOperators[] = { "&&", "||" };
    private String bitwiseOperators[] = { "&", "|", "^" };
    private String conditionalOperators[] = { "?", ":" };
    /**
     * The same seven strings that carry precedence 1 in operatorPrecedences.
     */
    private String assignmentOperators[] = { ":=", "+=", "-=", "*=", "/=",
            "//=", "%=" };

    /**
     * Break expression into tokens and classify each.
     * 
     * @param expr
     *            Expression to tokenise.
     * @return Array list of RpnToken objects.
     */
    @Override
    public List<RpnToken> tokenise( String expr )
    {
        List<RpnToken> tokens = new ArrayList<RpnToken>();
        RpnToken token;
        // prevToken is the last token actually added to the list. A sign held in prefix, or a "("
        // merged into a Function, does not replace it.
        RpnToken prevToken = null;
        // negate2 carries a pending negation into the next classified token. It is set by a
        // skipped "!", "^" or "\" piece, or by "<>".
        boolean negate2 = false;
        // prefix holds a sign that will be glued to the front of the next piece.
        String prefix = "";
        boolean addToken = true;

        List<String> exprTokens = splitTokens( expr );

        for ( int i = 0; i < exprTokens.size(); i++ )
        {
            // splitTokens does not cut at spaces, so "a + b" arrives as "a ", "+", " b". Trimming
            // gives clean pieces, and pieces made only of spaces become empty and are skipped.
            String tokenString = exprTokens.get( i ).trim();

            if ( tokenString.length() > 0 )
            {
                // For a quoted piece longer than three characters, doubled delimiter quotes
                // collapse to one, e.g. 'it''s' becomes 'it's'. The outer quotes stay for
                // classifyToken to strip.
                if ( (tokenString.charAt( 0 ) == '\'' || tokenString
                                .charAt( 0 ) == '\"')
                        && tokenString.length() > 3 )
                {
                    if (tokenString.charAt( 0 ) == '\"')
                    {
                        //string标识符中的转义字符，由两个引号组成
                        tokenString = tokenString.replace( "\"\"","\"");
                    }
                    else
                    {
                        tokenString = tokenString.replace( "''", "'");
                    }

                }

                if ( tokenString.length() == 1 )
                {
                    // A lone "!", "^" or "\" directly before "(" becomes the "!" operator. Before
                    // anything else it is dropped and only sets negate2, e.g. "a!=b" splits into
                    // "a", "!", "=", "b" and yields "=" with negate2 set. As the last piece it
                    // falls through and is classified as itself.
                    if ( "!^\\".indexOf( tokenString.charAt( 0 ) ) >= 0 )
                    {
                        if ( (i + 1) < exprTokens.size() )
                        {
                            if ( "(".equals( exprTokens.get( i + 1 ) ) )
                            {
                                tokenString = "!";
                            }
                            else
                            {
                                negate2 = true;
                                continue;
                            }
                        }
                    }
                }
                else
                {
                    // "<>" is stored as "=" with negate2 set, so it ends up as the same negated
                    // equality that "!=" produces.
                    if ( "<>".equals( tokenString ) )
                    {
                        negate2 = true;
                        tokenString = "=";
                    }
                }

                // A held sign is prepended here, so "-" followed by "3" becomes the single piece
                // "-3". classifyToken then reads it as a numeric constant.
                token = new RpnToken( prefix + tokenString );
                prefix = "";

                // negate2 is cleared right after use, so one negation marker affects only one
                // token.
                classifyToken( token, negate2 );
                negate2 = false;

                // After an operand that is not "(" or a conditional token, "+" or "-" is binary.
                // If that operand is a Function or Argument token, the sign is instead held in
                // prefix and this piece is dropped. After nothing, an operator, "(", "?" or ":",
                // the sign is unary and gets precedence 16, the same as "!", so it binds tighter
                // than every binary operator.
                if ( token.IsOperator()
                        && ("+".equals( tokenString ) || "-".equals( tokenString )) )
                {
                    if ( prevToken != null
                            && !prevToken.IsOperator()
                            && !"(".equals( prevToken.strValue )
                            && prevToken.elementType != ElementType.CondFalse
                            && prevToken.elementType != ElementType.CondTrue )
                    {
                        if ( prevToken == null || prevToken.elementType == ElementType.Function
                                || prevToken.elementType == ElementType.Argument )
                        {
                            addToken = false;
                            prefix = tokenString;
                        }
                    }
                    else
                    {
                        // unary sign
                        token.precedence = 16;
                    }
                }

                // A "(" right after an identifier that starts with a letter, or is "#", retypes
                // that identifier as Function and is itself dropped. The Function token therefore
                // also stands for the opening parenthesis that Parser later matches with ")".
                if ( "(".equals( token.strValue ) )
                {
                    token.elementType = ElementType.GroupStart;
                    if ( prevToken != null
                            && prevToken.elementType == ElementType.Identifier )
                    {
                        if ( Character.isLetter( prevToken.strValue.charAt( 0 ) )
                                || "#".equals( prevToken.strValue ) )
                        {
                            prevToken.elementType = ElementType.Function;
                            addToken = false;
                        }
                    }
                }

                if ( ")".equals( token.strValue ) )
                {
                    token.elementType = ElementType.GroupEnd;
                }

                if ( addToken )
                {
                    tokens.add( token );
                    prevToken = token;
                }

                // Reset for every piece, so a skip decided above affects only the current piece.
                addToken = true;
            }
        }
        return tokens;
    }

    /**
     * Split the given expression at expression terms & operators (while
     * ignoring operators in string constants).
     * 
     * @param expr
     *            Expression to split.
     * @return Array list of tokens.
     */
    private List<String> splitTokens( String expr )
    {
        List<String> tokenList = new ArrayList<String>();
        int i, lastIndex = 0, len = expr.length();
        boolean inString = false, opFound = false;
        char stringDelim = ' ';

        for ( i = 0; i < len; i++ )
        {
            char c = expr.charAt( i );

            // opFound from the previous iteration means an operator began at lastIndex and ended
            // just before i, so it is cut off here as its own piece. Multi-character operators
            // have already advanced i past their extra characters. E.g. "a<=b" yields "a", "<=",
            // "b".
            if ( !inString && opFound )
            {
                tokenList.add( expr.substring( lastIndex, i ) );
                lastIndex = i;
            }

            opFound = false;

            switch ( c )
            {
                case '\"':
                case '\'':
                    // Inside a string only the opening delimiter matters: a doubled one is skipped
                    // as an escaped quote, and a single one ends the string. The piece keeps
                    // running until the next operator or quote, so a suffix such as x in 'ab'x
                    // stays in the same piece for classifyToken.
                    if ( inString )
                    {
                        if ( c == stringDelim )
                        {
                            if ( (i + 1) < len )
                            {
                                if ( c == expr.charAt( i + 1 ) )
                                {
                                    //string标识符中的转义字符，由两个引号组成
                                    i++;
                                }
                                else
                                    inString = false;
                            }
                            else
                                inString = false;
                        }
                    }
                    else
                    {
                        // At an opening quote, text before it is emitted and the piece restarts at
                        // the quote. opFound stays false, so the string is not cut off on the next
                        // character.
                        if ( i > lastIndex )
                        {
                            tokenList.add( expr.substring( lastIndex, i ) );
                        }

                        lastIndex = i;
                        inString = true;
                        stringDelim = c;
                    }
                    break;

                case '%':
                case '*':
                case '/':
                case '+':
                case '-':
                case '<':
                case '>':
                case '=':

                    if ( !inString )
                    {
                        if ( i > lastIndex )
                        {
                            tokenList.add( expr.substring( lastIndex, i ) );
                        }

                        lastIndex = i;
                        opFound = true;

                        // Widens the operator to two or three characters, for example "<<", "<>", "//=",
                        // "**" or ">>=", by skipping ahead so the next cut falls after it.
                        if ( i + 1 < len )
                        {
                            char nextCh = expr.charAt( i + 1 );

                            if ( (c == '<' && (nextCh == '<' || nextCh == '>'))
                                    || (c == '>' && nextCh == '>') )
                                i++;
                            else if ( (c == '/' && nextCh == c) )
                                i++;
                            else if ( (c == '*' && c == nextCh) )
                                i++;

                            // After any widening the following character is read again, so a
                            // trailing "=" is absorbed too. "<<=" advances i twice, and "==" and
                            // "-=" advance it once.
                            if ( i + 1 < len )
                                nextCh = expr.charAt( i + 1 );

                            if ( nextCh == '=' )
                                i++;
                        }

                    }
                    break;

                case '?':
                case ':':
                case '^':
                case '\\':
                case ',':
                case '(':
                case ')':
                case '!':
                    // These are single-character pieces, except ":" followed by "=", which forms
                    // ":=".
                    if ( !inString )
                    {
                        if ( i > lastIndex )
                        {
                            tokenList.add( expr.substring( lastIndex, i ) );
                        }

                        lastIndex = i;
                        opFound = true;

                        if ( c == ':' && (i + 1 < len) )
                        {
                            if ( expr.charAt( i + 1 ) == '=' )
                                i++;
                        }
                    }
                    break;

                case '&':
                case '|':
                    if ( !inString )
                    {
                        if ( i > lastIndex )
                        {
                            tokenList.add( expr.substring( lastIndex, i ) );
                        }

                        lastIndex = i;
                        opFound = true;

                        // "&" and "|" double to "&&" and "||" when repeated, but never take a
                        // trailing "=".
                        if ( i + 1 < len && c == expr.charAt( i + 1 ) )
                            i++;
                    }
                    break;
            }
        }

        // Whatever follows the last cut, including an operator or string that ends the text,
        // becomes the final piece. An empty expression gives an empty list.
        if ( lastIndex < len )
        {
            tokenList.add( expr.substring( lastIndex ) );
        }

        return tokenList;
    }

    /**
     * Classify token within an RpnToken object.
     * 
     * @param token
     *            RpnTokens object.
     * @param negate2
     *            Logical negation flag.
     */
    private void classifyToken( RpnToken token, boolean negate2 )
    {
        String s = token.strValue;
        // s is not empty here, because tokenise only passes non-empty trimmed pieces, possibly
        // with a sign prefix.
        char ch = s.charAt( 0 );
        
        // A quoted piece is a literal, and its last character picks the form. x or X gives a hex
        // literal decoded two digits per char, and u or U a Unicode literal at four digits per
        // char; both drop the first character and the last two, so 'ab12'x passes "ab12".
        // Otherwise the outer quotes are stripped. The early return skips the negate2 copy and the
        // precedence steps below.
        if ( ch == '\'' || ch == '\"' )
        {
            ch = s.charAt( s.length()-1 );
            if ( ch == 'x' ||ch == 'X' )
            {
                decodeHexLiteral( token, s.substring( 1, s.length()-2 ), ElementType.HexLiteral);
            }
            else if ( ch == 'u' ||ch == 'U' )
            {
                decodeHexLiteral( token, s.substring( 1, s.length()-2 ),  ElementType.UCLiteral);
            }
            else
            {
                token.elementType = ElementType.Literal;
                token.strValue = s.substring( 1, s.length() - 1 );
            }
            return;
        }
        else if ( ch == ',' && s.length() == 1 )
        {
            // Once typed Argument, "," skips the Identifier branch below, so it is never looked up
            // as an operator.
            token.elementType = ElementType.Argument;
        }
        else if ( Character.isDigit( ch ) || ch == '.' || ch == '-'
                || ch == '+' )
        {
            // A "0x" or "0X" prefix with at least one digit after it is decoded as a hex constant.
            if ( s.length() > 2 && ch == '0' && (s.charAt( 1 ) == 'x' || s.charAt( 1 ) == 'X') )
            {
                decodeHexLiteral( token, s.substring( 2 ), ElementType.Constant);
            }
            else
            {
                try
                {
                    // Decimal.parse is tried first and Double.parseDouble only when it returns
                    // null. If parsing throws, the exception is swallowed and the token keeps its
                    // type. That is how a lone "+" or "-", or a name starting with ".", reaches
                    // the operator and qualifier checks below.
                    BigDecimal value = Decimal.parse(s);
                    if ( value != null )
                    {
                        token.setDecimalConstant( value );
                        token.elementType = ElementType.Constant;
                    }else
                    {
                        double constValue = Double.parseDouble( s );
                        token.setConstValue(constValue);
                        token.elementType = ElementType.Constant;
                    }
                   
                }
                catch ( Exception ex )
                {
                    // Do nothing...
                }
            }
        }
        else if ( s.length() == 1 && (ch == '?' || ch == ':') )
        {
            // "?" is CondTrue and right-associative; ":" is CondFalse with the default
            // association.
            if ( ch == '?' )
            {
                token.elementType = ElementType.CondTrue;
                token.association = Association.Right;
            }
            else
                token.elementType = ElementType.CondFalse;
        }

        if ( token.elementType == ElementType.Identifier )
        {
            // Operators are found by exact text in allOperators and get left association by
            // default; "**" and the assignments are switched to right association further down.
            if ( ArrayUtils.indexOf( allOperators, token.strValue ) >= 0 )
            {
                token.elementType = ElementType.Operator;
                token.association = Association.Left;
            }
            else
            {
                //需要支持文件名+字段名形式，如xps1.w_cs_1.w_bu_1. 或 xps1.parameter
                int pos = s.lastIndexOf('.');
                // Example "xps1.parameter": pos is 4, so the qualifier becomes "xps1" and strValue
                // becomes "parameter". With the last dot at index 0 or 1, e.g. ".x" or "a.x", the
                // qualifier stays empty and only the text after the dot is kept.
                if(pos>=0){
                    token.setQualified(true);
                    token.qualifier="";
                    if(pos>1){
                        //尾部为**.*
                        token.qualifier = s.substring(0,pos);
                        token.strValue = s.substring(pos+1);
                    }else{
                        //下标为0或1(以.开头)
                        token.strValue = s.substring(pos+1);
                    }
                } 
            }
        }

        token.negate2 = negate2;
        
        if ( token.IsOperator() )
        {
            // operatorPrecedences is indexed by position in allOperators, so both arrays must keep
            // the same order and length, 36 entries each. E.g. "+" sits at index 22 and gets
            // precedence 7.
            int op = ArrayUtils.indexOf( allOperators, token.strValue );

            token.precedence = operatorPrecedences[op];

            if ( "**".equals( token.strValue ) )
                token.association = Association.Right;

            // Only the seven assignment strings carry precedence 1. They become Assignment tokens,
            // which Parser pushes directly instead of passing through precedence handling.
            if ( token.precedence == assignmentPrecedence )
            {
                token.elementType = ElementType.Assignment;
                token.association = Association.Right;
            }
        }

    }

    /**
     * Decode hex literal and return a string containing decoded characters.
     * 
     * @param token
     *            RpnToken object containing literal string.
     * @param s
     *            Hex literal string.
     * @param elementType
     *            Element type to assign to token.
     */
    private void decodeHexLiteral( RpnToken token, String s, ElementType elementType )
    {
        boolean error = false;
        StringBuilder sb = new StringBuilder( 100 );
        // hexLen is the number of hex digits per decoded char: 2 by default, and 4 for UCLiteral.
        int j, cnt, hexLen = 2;
        char ch = ' ';

        if ( elementType == ElementType.UCLiteral )
            hexLen = 4;

        // When the length is not a multiple of hexLen, j starts negative so the first group holds
        // only the leftover leading digits. E.g. with hexLen 2 and five digits, cnt is 2, j starts
        // at -1 and the first group is s.substring(0, 1).
        if ( (cnt = s.length() / hexLen) * hexLen != s.length() )
            j = s.length() % hexLen - hexLen;
        else
            j = 0;

        String hexString = s.substring( 0, j + hexLen );

        // Each group is parsed in base 16 and appended as one char. The first group that fails to
        // parse stops the loop, and the token is then left unchanged.
        while ( !error && cnt > 0 )
        {
            try
            {
                ch = (char)Integer.parseInt( hexString, 16 );
                sb.append( ch );
            }
            catch ( Exception e )
            {
                error = true;
            }

            j += hexLen;

            if ( --cnt > 0 )
                hexString = s.substring( j, j + hexLen );
        }

        if ( !error )
        {
            token.setStrValue( sb.toString() );
            token.setElementType( elementType );

            // For "0x" constants the text becomes the decimal value of the whole hex text; if
            // that value is too large for a long the token falls back to a HexLiteral.
            if ( elementType == ElementType.Constant )
            {
                // The const value is set to NaN, and the number travels as decimal text in
                // strValue instead. E.g. "0x1F" passes s = "1F" and strValue becomes "31".
                token.setConstValue( Double.NaN );

                try
                {
                    token.strValue = Long.toString( Long.parseLong( s,
                            16 ) );
                    sb.append( ch );
                }
                catch ( Exception e )
                {
                    token.setElementType( ElementType.HexLiteral );
                }
            }
        }
    }

    /**
     * Create RpnOperator object and classify operation.
     * 
     * @param token
     *            RpnToken token to classify as an RpnOperator.
     * @return RpnOperator object.
     */
    @Override
    public RpnOperator createOperator( RpnToken token ) throws Exception
    {
        // Rewriting a negated "=" as "!=" lets isComparison match it. Its first character '!' (33)
        // then maps to CompNotEqual.
        if ( token.isNegate() && "=".equals( token.getStrValue() ) )
        {
            token.setStrValue( "!=" );
            token.setNegate( false );
        }

        RpnOperator op = new RpnOperator( token );

        // The group tests run in this order and the first match wins. Text found in no list, other
        // than "!", throws; "," and "(" are examples.
        if ( isArithmetic( token ) )
        {
            op.opGroup = OperatorGroup.Arithmetic;
            // Apart from "**" and "//", the type comes from the first character's code through
            // OperatorType.valueOf, e.g. '+' (43) gives Plus and '%' (37) gives IntegerDivide. A
            // code with no matching value gives Unknown.
            if ( "**".equals( token.strValue ) )
                op.opType = OperatorType.Exponent;
            else if ( "//".equals( token.strValue ) )
                op.opType = OperatorType.Remainder;
            else
                op.opType = OperatorType.valueOf(token.strValue.charAt( 0 ));
        }
        else if ( isComparison( token ) )
        {
            op.opGroup = OperatorGroup.Comparison;
            // The first character sets the base type: '<' (60) gives CompLessThan, '>' (62)
            // CompGreater, '=' (61) CompEqual for both "=" and "==". "<=" and "<<=" are then moved
            // to CompLessThanEqual, and ">=" and ">>=" to CompGreaterEqual. "<<" and ">>" keep the
            // base type.
            op.opType = OperatorType.valueOf(token.strValue.charAt( 0 ));
            String tokenStr = token.strValue;

            if ( "<=".equals( tokenStr )
                    || "<<=".equals( tokenStr ) )
                op.opType = OperatorType.CompLessThanEqual;
            else if ( ">=".equals( tokenStr ) || ">>=".equals( tokenStr ) )
                op.opType = OperatorType.CompGreaterEqual;

            // A comparison carrying negate2 is negated and its text gets a leading "!". E.g. "<>"
            // arrives as "=" with negate2 and becomes a negated CompEqual shown as "!=".
            if ( token.negate2 )
            {
                op.negate();
                op.strValue = "!" + op.strValue;
            }
        }
        else if ( isLogical( token ) )
        {
            op.opGroup = OperatorGroup.Logical;

            // 128 + '&' (38) is 166, LogicalAnd, and 128 + '|' (124) is 252, LogicalOr.
            op.opType = OperatorType.valueOf(128 + token.strValue.charAt( 0 )); // Double (&& ||) To Make Unique
        }
        else if ( isBitwise( token ) )
        {
            op.opGroup = OperatorGroup.Bitwise;
            op.opType = OperatorType.valueOf(token.strValue.charAt( 0 ));
        }
        else if ( isConditional( token ) )
        {
            op.opGroup = OperatorGroup.Conditional;
            op.opType = OperatorType.valueOf(token.strValue.charAt( 0 ));
        }
        else if ( isAssignment( token ) )
        {
            op.opGroup = OperatorGroup.Assignment;

            // ":=" maps to 128 + 58 = 186, AssignEqual, and "+=" to 171, AssignPlus. "/=" and
            // "//=" share the first character and both give 175, so the second-character check
            // moves "//=" to AssignRemainder.
            op.opType = OperatorType.valueOf(128 + token.strValue.charAt( 0 ));

            if ( token.strValue.charAt( 0 ) == '/'
                    && token.strValue.charAt( 1 ) == '/' )
                op.opType = OperatorType.AssignRemainder;
        }
        else if ( "!".equals( token.strValue ) )
        {
            op.opGroup = OperatorGroup.Logical;
            op.opType = OperatorType.Negation;

        }
        else
        {
            throw new Exception( "Unhandled Operator : " + token.strValue );
        }

        return op;
    }

    /*
     * Is operator arithmetic operator?
     * 
     * @param token RpnToken object containing operator value.
     * 
     * @return Boolean true if arithmetic operator.
     */
    private boolean isArithmetic( RpnToken token )
    {
        // ArrayUtils.indexOf compares with equals, so only exact text matches. The createOperator
        // tests call these helpers in order, so a string present in two lists would take the
        // earlier group.
        if ( ArrayUtils.indexOf( arithmeticOperators, token.getStrValue() ) != -1 )
            return true;
        return false;
    }

    /*
     * Is operator a comparison operator?
     * 
     * @param token RpnToken object containing operator value.
     * 
     * @return Boolean true if comparison operator.
     */
    private boolean isComparison( RpnToken token )
    {
        if ( ArrayUtils.indexOf( comparisonOperators, token.getStrValue() ) != -1 )
            return true;
        return false;
    }

    /*
     * Is operator a logical operator?
     * 
     * @param token RpnToken object containing operator value.
     * 
     * @return Boolean true if logical operator.
     */
    private boolean isLogical( RpnToken token )
    {
        if ( ArrayUtils.indexOf( logicalOperators, token.getStrValue() ) != -1 )
            return true;
        return false;
    }
    /*
     * Is operator a bitwise operator?
     * 
     * @param token RpnToken object containing operator value.
     * 
     * @return Boolean true if bitwise operator.
     */
    private boolean isBitwise( RpnToken token )
    {
        if ( ArrayUtils.indexOf( bitwiseOperators, token.getStrValue() ) != -1 )
            return true;
        return false;
    }
    /*
     * Is operator a conditional operator?
     * 
     * @param token RpnToken object containing operator value.
     * 
     * @return Boolean true if conditional operator.
     */
    private boolean isConditional( RpnToken token )
    {
        // "?" and ":" reach this test when Parser passes its CondTrue and CondFalse tokens to
        // createOperator.
        if ( ArrayUtils.indexOf( conditionalOperators, token.getStrValue() ) != -1 )
            return true;
        return false;
    }

    /*
     * Is operator an assignment operator?
     * 
     * @param token RpnToken object containing operator value.
     * 
     * @return Boolean true if assignment operator.
     */
    private boolean isAssignment( RpnToken token )
    {
        if ( ArrayUtils.indexOf( assignmentOperators, token.getStrValue() ) != -1 )
            return true;
        return false;
    }
}
