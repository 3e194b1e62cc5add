/*
 * Runs search expressions against one or more Lucene index locations and hands each hit to result
 * collectors. A fresh LuceneSearchVisitor turns each SearchCriteria into a Lucene Query. That
 * query is then searched either as a top-N list or as an unbounded stream through a Collector
 * adapter. The searcher is opened lazily on first use and kept in fSearcher until closeIndex
 * clears it. Search, suggest and explain all read fSearcher, and each hit is wrapped as a
 * DocumentSearchResult over it.
 */
package com.mathworks.search.lucene;

import com.mathworks.search.SearchCriteria;
import com.mathworks.search.SearchEngine;
import com.mathworks.search.SearchException;
import com.mathworks.search.SearchField;
import com.mathworks.search.SearchIndexException;
import com.mathworks.search.SearchLanguage;
import com.mathworks.search.SearchResult;
import com.mathworks.search.SearchResultCollector;
import com.mathworks.search.SearchSuggestions;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.TopDocs;

public class LuceneSearchEngine implements SearchEngine
{
    private final Analyzer fAnalyzer;
    private final SearchLanguage fLanguage;
    private final Collection<SearchField> fDefaultFields;
    private final IndexLocation[] fLocations;
    private MWSearcher fSearcher;

    public <T extends SearchField> LuceneSearchEngine(SearchLanguage language,
                                                      Collection<T> defaultFields,
                                                      IndexLocation... locations)
    {
        this(language, new MWAnalyzer(language).getSearchAnalyzer(), defaultFields, locations);
    }

    public <T extends SearchField> LuceneSearchEngine(SearchLanguage language,
                                                      Analyzer analyzer,
                                                      Collection<T> defaultFields,
                                                      IndexLocation... locations)
    {
        fLanguage = language;
        fAnalyzer = analyzer;
        // Fields and locations are copied, so later changes to the caller's collection or array
        // don't reach this engine.
        fDefaultFields = new LinkedList<SearchField>(defaultFields);
        fLocations = new IndexLocation[locations.length];
        System.arraycopy(locations, 0, fLocations, 0, locations.length);
    }

    /**
     * Picks the searcher by location count. No locations leaves fSearcher null, so searches find
     * nothing; several locations are wrapped in one MWMultiSearcher; a single location supplies
     * its own searcher. An IOException is wrapped as a LuceneSearchIndexException.
     */
    public void openIndex() throws SearchIndexException
    {
        try {
            if ((fLocations == null) || (fLocations.length == 0)) {
                fSearcher = null;
            } else if (fLocations.length > 1) {
                fSearcher = new MWMultiSearcher(fLocations);
            } else {
                fSearcher = fLocations[0].getSearcher();
            }
        } catch (IOException ioe) {
            throw new LuceneSearchIndexException(ioe);
        }
    }

    /**
     * Opens only when no searcher is held and there is at least one location. After closeIndex the
     * next call reopens, and with no locations this is a no-op.
     */
    private void openIfNecessary() throws IOException
    {
        if (fSearcher == null && fLocations != null && fLocations.length > 0) {
            openIndex();
        }
    }

    private IndexSearcher getIndexSearcher() throws IOException
    {
        openIfNecessary();
        return fSearcher != null ? fSearcher.getSearcher() : null;
    }

    private IndexReader getIndexReader() throws IOException
    {
        openIfNecessary();
        return fSearcher != null ? fSearcher.getReader() : null;
    }

    public final void search(SearchCriteria criteria, SearchResultCollector... collectors) throws SearchException
    {
        // The query is built before the index is touched, so a bad expression throws before any
        // collector sees a result or is told the results are complete.
        Query query = toLuceneQuery(criteria);

        try {
            IndexSearcher searcher = getIndexSearcher();
            int maxResults = criteria.getMaxResults();
            // A positive limit yields only the top hits, best score first. Zero or negative
            // streams every hit through the collectors, in no guaranteed order. With no
            // locations there is no searcher and no hit.
            if (searcher == null) {
                // nothing to search
            } else if (maxResults > 0) {
                searchMaxResults(searcher, query, maxResults, collectors);
            } else {
                searchAllResults(searcher, query, collectors);
            }
        } catch (IOException ioe) {
            throw new SearchException(ioe);
        }

        // Each collector is told the results are complete after a normal search, including one
        // that found no searcher. An exception from the search skips this step.
        for (SearchResultCollector collector : collectors) {
            collector.resultsComplete();
        }
    }

    /**
     * Asks Lucene for the best maxResults hits and passes each one, in score order, to every
     * collector in turn. A SearchException from a collector stops the loop and reaches the caller.
     */
    private void searchMaxResults(IndexSearcher searcher, Query query, int maxResults, SearchResultCollector... collectors) throws IOException, SearchException {

        TopDocs hits = searcher.search(query, maxResults);
        ScoreDoc[] scoreHit = hits.scoreDocs;

        for (int i = 0; i < scoreHit.length; i++) {
            SearchResult result = new DocumentSearchResult(fSearcher, scoreHit[i].doc, scoreHit[i].score);
            for (SearchResultCollector collector : collectors) {
                collector.examineResult(result);
            }
        }
    }

    /**
     * Lets Lucene push every matching document through CollectorAdapter, which wraps each one as a
     * result as soon as it is found.
     */
    private void searchAllResults(IndexSearcher searcher, Query query, SearchResultCollector... collectors) throws IOException {
        Collector hitCollector = new CollectorAdapter(fSearcher, collectors);
        searcher.search(query, hitCollector);
    }

    /**
     * A null field or no open reader gives empty suggestions rather than an error. Otherwise a new
     * SuggestionProvider over the current reader and field answers.
     */
    public final SearchSuggestions suggest(SearchField field, String partialText, int maxSuggestions)
            throws SearchException
    {
        if (field == null) {
            return SearchSuggestions.emptySuggestions();
        }

        try {
            IndexReader reader = getIndexReader();
            if (reader != null) {
                SuggestionProvider provider = new SuggestionProvider(reader, field);
                return provider.getSuggestions(partialText, maxSuggestions);
            }
            return SearchSuggestions.emptySuggestions();
        } catch (IOException ioe) {
            throw new SearchException(ioe);
        }
    }

    public void closeIndex() throws IOException
    {
        // Only a multi-searcher is this engine's own; a single location's searcher is shared, and
        // that location closes it. The next search or suggestion opens again.
        if (fSearcher instanceof MWMultiSearcher) {
            fSearcher.close();
        }
        fSearcher = null;
    }

    /**
     * Returns null when there is no searcher to use. Otherwise returns up to num top hits in rank
     * order, each mapped to Lucene's explanation of its score. The null argument passes no filter
     * to the search.
     */
    public Map<SearchResult, Explanation> explain(SearchCriteria criteria, int num) throws SearchException
    {
        Map<SearchResult, Explanation> explanations = new LinkedHashMap<SearchResult, Explanation>();
        Query query = toLuceneQuery(criteria);

        try {
            IndexSearcher searcher = getIndexSearcher();
            if (searcher == null) {
                return null;
            }
            TopDocs hits = searcher.search(query, null, num);

            for (ScoreDoc scoreDoc : hits.scoreDocs) {
                int docId = scoreDoc.doc;
                SearchResult result = new DocumentSearchResult(fSearcher, docId, scoreDoc.score);
                explanations.put(result, searcher.explain(query, docId));
            }
        } catch (IOException ioe) {
            throw new SearchException(ioe);
        }
        return explanations;
    }

    /**
     * A new visitor per call means no query state is carried from one search to the next.
     */
    private Query toLuceneQuery(SearchCriteria criteria) throws SearchException
    {
        LuceneSearchVisitor lsv = new LuceneSearchVisitor(fAnalyzer, fDefaultFields, fLanguage);
        criteria.getExpression().accept(lsv);
        return lsv.getBaseQuery();
    }

    /**
     * Adapts Lucene's per-segment collection to the result collectors. Lucene calls setNextReader
     * for each segment and setScorer before that segment's hits. collect gets doc numbers relative
     * to the segment, which iDocBase turns back into index-wide ids.
     */
    private static class CollectorAdapter extends Collector
    {

        private int iDocBase;
        private final MWSearcher iSearcher;
        private final SearchResultCollector[] iResultCollectors;
        private Scorer iScorer;

        private CollectorAdapter(MWSearcher searcher, SearchResultCollector... resultCollector) {
            // Starts from the reader's own offset in its parent; setNextReader replaces it before
            // any hit is collected.
            iDocBase = searcher.getReader().getContext().docBaseInParent;
            iSearcher = searcher;
            iResultCollectors = resultCollector;
        }

        @Override
        public void setScorer(Scorer scorer) throws IOException {
            iScorer = scorer;
        }

        @Override
        public void collect(int docNum) throws IOException {
            try {
                DocumentSearchResult result = new DocumentSearchResult(iSearcher, docNum + iDocBase, iScorer.score());
                // An exception from a collector ends the search, as it does with a result limit.
                for (SearchResultCollector collector : iResultCollectors) {
                    collector.examineResult(result);
                }
            } catch (SearchException e) {  //  Passed back to 'search', which rethrows it and doesn't report the
                                           //  results complete
                throw new IOException(e);
            } catch (IOException e) {     // A hit whose score can't be read is skipped
            }
        }

        @Override
        public void setNextReader(AtomicReaderContext context) throws IOException {
            iDocBase = context.docBase;
        }

        /**
         * Returning true lets Lucene hand hits over in any order, which is why unbounded searches
         * give no ordering.
         */
        @Override
        public boolean acceptsDocsOutOfOrder() {
            return true;
        }
    }
}
