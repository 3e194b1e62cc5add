package com.mathworks.search;

/**
 * A search that could not be carried out, such as a query that cannot be built or an index that
 * cannot be read.
 */
public class SearchException extends Exception {

    public SearchException(Throwable cause) {
        super(cause);
    }

    protected SearchException(String message, Throwable cause) {
        super(message, cause);
    }
}
