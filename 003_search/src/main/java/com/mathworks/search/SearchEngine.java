/*
 * Contract for a search backend: open its index, send the results of criteria to collectors,
 * suggest text for a field, and close the index.
 */
package com.mathworks.search;

import java.io.IOException;

public interface SearchEngine
{
    void openIndex() throws SearchIndexException;

    void search(SearchCriteria criteria, SearchResultCollector... collectors) throws SearchException;

    SearchSuggestions suggest(SearchField field, String partialText, int max) throws SearchException;

    void closeIndex() throws IOException;
}
