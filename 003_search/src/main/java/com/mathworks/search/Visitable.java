package com.mathworks.search;

/**
 * An expression that hands itself to the visitor's method for its kind.
 */
public interface Visitable {

    void accept(SearchVisitor visitor) throws SearchException;
}
