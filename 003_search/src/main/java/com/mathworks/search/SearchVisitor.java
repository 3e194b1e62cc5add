package com.mathworks.search;

/**
 * Walks a tree of search expressions, one method for each kind of expression.
 */
public interface SearchVisitor {

    void visit(SimpleSearchExpression simpleExpr) throws SearchException;

    void visit(ExactPhraseSearchExpression exactExpr) throws SearchException;

    void visit(PartialWordSearchExpression partialExpr) throws SearchException;

    void visit(WildcardSearchExpression wildcardExpr) throws SearchException;

    void visit(CompoundSearchExpression compoundExpr) throws SearchException;
}
