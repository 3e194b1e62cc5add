package com.mathworks.search;

/**
 * The start of a word, matching every word that begins with it; the search string holds no '*'.
 */
public class PartialWordSearchExpression extends UnarySearchExpression {

    public PartialWordSearchExpression(String searchString, BooleanSearchOperator operator) {
        super(searchString, operator);
    }

    public void accept(SearchVisitor visitor) throws SearchException {
        visitor.visit(this);
    }

    public String toString() {
        return super.toString() + '*';
    }
}
