package com.mathworks.search.lucene;

import com.mathworks.search.SearchIndexException;

import java.io.IOException;

/**
 * A Lucene index that cannot be opened for searching.
 */
public class LuceneSearchIndexException extends SearchIndexException
{
    public LuceneSearchIndexException(IOException cause)
    {
        super(cause);
    }
}
