package com.mathworks.search;

/**
 * One hit of a search.
 */
public interface SearchResult {

    /**
     * @return the stored value of the field, or null if the hit has none.
     */
    String getFieldValue(String fieldName);

    float getScore();
}
