package com.mathworks.search;

/**
 * A word with '*' inside or at its end, matching any characters there, e.g. "c*t*r".
 */
public class WildcardSearchExpression extends UnarySearchExpression {

    public WildcardSearchExpression(String searchString, BooleanSearchOperator operator) {
        super(searchString, operator);
    }

    public void accept(SearchVisitor visitor) throws SearchException {
        visitor.visit(this);
    }
}
