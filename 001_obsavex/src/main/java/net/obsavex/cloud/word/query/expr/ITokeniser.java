/*
 * Splits source text into tokens and builds an operator from a given token.
 */
package net.obsavex.cloud.word.query.expr;

import java.util.List;

/**
 * 具体 ITokeniser 要实现的方法
 */
public interface ITokeniser
{
    List<RpnToken> tokenise(String sourceStr);
    
    RpnOperator createOperator(RpnToken rToken) throws Exception;
}
