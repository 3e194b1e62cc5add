package com.mathworks.search;

/**
 * Receives the hits of a search, then a call when there are no more.
 */
public interface SearchResultCollector {

    void examineResult(SearchResult result) throws SearchException;

    void resultsComplete();
}
