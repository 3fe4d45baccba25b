/*
 * Pairs an item id with its expression text and, once compiled, the compiled expression used for
 * evaluation.
 */
package net.obsavex.cloud.word.service.report.impl;

import system.qizx.api.Expression;

class ReportItemExpression
{
    final String itemId;
    final String expressionText;
    Expression compiledExpression;

    ReportItemExpression(String itemId, String expressionText)
    {
        this.expressionText = expressionText;
        this.itemId = itemId;
    }
}
