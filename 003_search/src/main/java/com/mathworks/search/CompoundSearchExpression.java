/*
 * Holds an ordered list of sub-expressions. accept hands the compound to the visitor, which reads
 * the sub-expressions through getExpressions. The list only grows, through the constructor or
 * addExpression, and callers get a read-only view of it.
 */
package com.mathworks.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A group of expressions, each combined into the group by its own operator.
 */
public class CompoundSearchExpression extends SearchExpression {

    private final List<SearchExpression> fExpressions = new ArrayList<SearchExpression>();

    public CompoundSearchExpression() {
    }

    public CompoundSearchExpression(List<SearchExpression> expressions) {
        // The given list's elements are copied in, so later changes to that list do not reach this
        // expression.
        fExpressions.addAll(expressions);
    }

    public void addExpression(SearchExpression expression) {
        fExpressions.add(expression);
    }

    public List<SearchExpression> getExpressions() {
        // A read-only view, so expressions added later through addExpression still show in it.
        return Collections.unmodifiableList(fExpressions);
    }

    public void accept(SearchVisitor visitor) throws SearchException {
        visitor.visit(this);
    }

    /**
     * The sub-expressions in parentheses, separated by spaces, e.g. "+(+plot -line)".
     */
    public String toString() {
        final StringBuilder s = new StringBuilder();
        for (SearchExpression expression : fExpressions) {
            // A space goes only between sub-expressions, never before the first.
            if (s.length() > 0) {
                s.append(' ');
            }
            s.append(expression);
        }
        return getOperatorString() + getFieldString() + '(' + s + ')';
    }
}
