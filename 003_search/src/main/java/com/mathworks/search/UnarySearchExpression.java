package com.mathworks.search;

/**
 * An expression of one search string, such as a word or a phrase.
 */
public abstract class UnarySearchExpression extends SearchExpression {

    private final String fSearchString;

    protected UnarySearchExpression(String searchString, BooleanSearchOperator operator) {
        super(operator);
        fSearchString = searchString;
    }

    public String getSearchString() {
        return fSearchString;
    }

    /**
     * In the syntax the parser reads, e.g. "+title:word".
     */
    public String toString() {
        return getOperatorString() + getFieldString() + getSearchString();
    }
}
