package com.mathworks.search;

import java.io.IOException;

/**
 * An index that cannot be opened for searching.
 */
public class SearchIndexException extends IOException {

    public SearchIndexException(IOException cause) {
        super(cause);
    }
}
