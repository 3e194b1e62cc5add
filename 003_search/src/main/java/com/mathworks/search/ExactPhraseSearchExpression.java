/*
 * A phrase expression that a visitor handles through its own visit method, printed inside double
 * quotes after its operator and field.
 */
package com.mathworks.search;

/**
 * Words that must stand together in this order.
 */
public class ExactPhraseSearchExpression extends UnarySearchExpression {

    public ExactPhraseSearchExpression(String searchString, BooleanSearchOperator operator) {
        super(searchString, operator);
    }

    public void accept(SearchVisitor visitor) throws SearchException {
        visitor.visit(this);
    }

    public String toString() {
        return getOperatorString() + getFieldString() + '"' + getSearchString() + '"';
    }
}
