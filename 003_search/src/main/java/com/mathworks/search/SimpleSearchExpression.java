package com.mathworks.search;

/**
 * A single word, matched as the analyzer splits it.
 */
public class SimpleSearchExpression extends UnarySearchExpression {

    public SimpleSearchExpression(String searchString, BooleanSearchOperator operator) {
        super(searchString, operator);
    }

    public void accept(SearchVisitor visitor) throws SearchException {
        visitor.visit(this);
    }
}
