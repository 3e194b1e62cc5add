package com.mathworks.search;

/**
 * How an expression or a field takes part in the query around it.
 */
public enum BooleanSearchOperator {
    MUST_OCCUR,
    MUST_NOT_OCCUR,
    SHOULD_OCCUR
}
