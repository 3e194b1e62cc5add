/*
 * Runs searches, suggestions and score explanations against one or more index locations. Each
 * request turns the criteria into a Lucene query through LuceneSearchVisitor, then opens a
 * searcher if none is held: none for no locations, the location's own cached searcher for one, or
 * a new multi-searcher over all of them. Hits reach the caller's collectors through an inner
 * Lucene collector, and every collector is then told the results are complete. closeIndex drops
 * the searcher, so the next request reopens it.
 */
package com.mathworks.search.lucene;

import com.mathworks.search.SearchCriteria;
import com.mathworks.search.SearchEngine;
import com.mathworks.search.SearchException;
import com.mathworks.search.SearchField;
import com.mathworks.search.SearchIndexException;
import com.mathworks.search.SearchLanguage;
import com.mathworks.search.SearchResultCollector;
import com.mathworks.search.SearchSuggestions;
import com.mathworks.search.WeightedSearchField;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.TopDocs;

public class LuceneSearchEngine implements SearchEngine {
    
    private final Analyzer fAnalyzer;
    /**
     * Each default field is wrapped as a WeightedSearchField; the visitor uses them when an
     * expression and its enclosing compounds name no fields.
     */
    private final Collection<WeightedSearchField> fDefaultFields;
    private final IndexLocation[] fLocations;
    /**
     * Null until opened, after closeIndex, and whenever there are no locations.
     */
    private MWSearcher fSearcher;
    
    public LuceneSearchEngine(SearchLanguage language, Collection<? extends SearchField> defaultFields, IndexLocation...locations) {
        this(new MWAnalyzer(language).getSearchAnalyzer(), defaultFields, locations);
    }
    
    public LuceneSearchEngine(Analyzer analyzer, Collection<? extends SearchField> defaultFields, IndexLocation...locations) {
        fAnalyzer = analyzer;
        fDefaultFields = resolveDefaultFields(defaultFields);
        fLocations = new IndexLocation[locations.length];
        // The array is copied, so later changes to the caller's array do not change which
        // locations are searched.
        System.arraycopy(locations, 0, fLocations, 0, locations.length);
    }
    
    /**
     * Null gives an empty list. A field that is already weighted is kept as it is; any other field
     * is wrapped with new WeightedSearchField(field).
     */
    private static Collection<WeightedSearchField> resolveDefaultFields(Collection<? extends SearchField> fields) {
        if(fields == null) {
            return Collections.emptyList();
        }
        Collection<WeightedSearchField> weightedFields = new ArrayList<WeightedSearchField>();
        for(SearchField field : fields) {
            if(field instanceof WeightedSearchField) {
                weightedFields.add((WeightedSearchField)field);
            } else {
                weightedFields.add(new WeightedSearchField(field));
            }
        }
        return weightedFields;
    }
    
    /**
     * Picks the searcher by the number of locations. With two or more it builds a new
     * MWMultiSearcher over all of them. With one it uses that location's searcher, which the
     * location creates on first use and shares. An IOException while opening becomes a
     * SearchIndexException.
     */
    @Override
    public void openIndex() throws SearchIndexException {
        try {
            if(fLocations == null || fLocations.length == 0) {
                fSearcher = null;
            } else if(fLocations.length > 1) {
                fSearcher = new MWMultiSearcher(fLocations);
            } else {
                fSearcher = fLocations[0].getSearcher();
            }
        } catch (IOException ioe) {
            throw new SearchIndexException(ioe);
        }
    }
    
    /**
     * Opens only when no searcher is held and at least one location exists, so repeated calls
     * reuse the same searcher.
     */
    private void openIfNecessary() throws IOException {
        if(fSearcher == null && fLocations != null && fLocations.length > 0) {
            openIndex();
        }
    }
    
    /**
     * Returns null when there are no locations, and callers then treat the index as empty; the
     * reader getter below works the same way.
     */
    private IndexSearcher getIndexSearcher() throws IOException {
        openIfNecessary();
        return fSearcher != null ? fSearcher.getSearcher() : null;
    }
    
    private IndexReader getIndexReader() throws IOException {
        openIfNecessary();
        return fSearcher != null ? fSearcher.getReader() : null;
    }
    
    /**
     * The query is built before any index is opened, so a bad search string fails without touching
     * the index. With no locations nothing is searched, but the collectors are still told the
     * results are complete. An IOException, including one that wraps a collector's
     * SearchException, becomes a SearchException, and resultsComplete is then not called.
     */
    @Override
    public final void search(SearchCriteria criteria, SearchResultCollector... collectors) throws SearchException {
        Query query = toLuceneQuery(criteria);
        Collector hitCollector = new CollectorAdapter(collectors);
        try {
            IndexSearcher searcher = getIndexSearcher();
            if(searcher != null) {
                searcher.search(query, hitCollector);
            }
        } catch (IOException ioe) {
            throw new SearchException(ioe);
        }
        for (SearchResultCollector collector : collectors) {
            collector.resultsComplete();
        }
    }

    /**
     * A null field or a missing index gives empty suggestions; otherwise a SuggestionProvider over
     * the index reader and the field supplies them.
     */
    @Override
    public final SearchSuggestions suggest(SearchField field, String partialText, int maxSuggestions) throws SearchException {
        if(field == null) {
            return SearchSuggestions.emptySuggestions();
        }
        try {
            IndexReader reader = getIndexReader();
            if(reader != null) {
                SuggestionProvider provider = new SuggestionProvider(reader, field);
                return provider.getSuggestions(partialText, maxSuggestions);
            } else {
                return SearchSuggestions.emptySuggestions();
            }
        } catch(IOException ioe) {
            throw new SearchException(ioe);
        }
    }

    @Override
    public void closeIndex() throws IOException {
        // Only a multi-searcher is this engine's own; a single location's searcher is shared, and
        // that location closes it. The next search or suggestion opens again.
        if(fSearcher instanceof MWMultiSearcher) {
            fSearcher.close();
        }
        fSearcher = null;
    }
    
    /**
     * Maps the titleField value of each of the top num hits to Lucene's explanation of its score,
     * in rank order because LinkedHashMap keeps insertion order. When hits share a title, only the
     * last one's explanation is kept. Returns null when there is no index.
     */
    public Map<String, Explanation> explain(SearchCriteria criteria, String titleField, int num) throws SearchException {
        Map<String, Explanation> explanations = new LinkedHashMap<String, Explanation>();
        Query query = toLuceneQuery(criteria);
        IndexSearcher searcher;
        try {
            searcher = getIndexSearcher();
            if(searcher == null) {
                return null;
            }
            // Lucene 4 asks for at least one hit; num 0 or less still gives no entries.
            TopDocs hits = searcher.search(query, Math.max(num, 1));
            // Example: num 5 with only 2 matching documents gives 2 entries.
            for (int i = 0; i < Math.min(num, hits.scoreDocs.length); ++i) {
                Document doc = searcher.doc(hits.scoreDocs[i].doc);
                explanations.put(doc.get(titleField), searcher.explain(query, hits.scoreDocs[i].doc));
            }
            return explanations;
        } catch (IOException ioe) {
            throw new SearchException(ioe);
        }
    }
    
    /**
     * A new visitor is made for each query because the visitor keeps state while it walks the
     * expression tree.
     */
    private Query toLuceneQuery(SearchCriteria criteria) throws SearchException {
        LuceneSearchVisitor lsv = new LuceneSearchVisitor(fAnalyzer, fDefaultFields);
        criteria.getExpression().accept(lsv);
        return lsv.getBaseQuery();
    }

    /**
     * Adapts Lucene's per-segment collection to the engine's collectors. Lucene hands over the
     * scorer and the segment's context before it collects that segment's documents.
     */
    private class CollectorAdapter extends Collector {
        
        private final SearchResultCollector[] iResultCollectors;
        private Scorer iScorer;
        /**
         * The combined number of the first document of the segment being collected.
         */
        private int iDocBase;
        
        private CollectorAdapter(SearchResultCollector... resultCollector) {
            iResultCollectors = resultCollector;
        }
        
        /**
         * Kept so that collect can read the score of the current hit.
         */
        @Override
        public void setScorer(Scorer scorer) {
            iScorer = scorer;
        }

        @Override
        public void setNextReader(AtomicReaderContext context) {
            iDocBase = context.docBase;
        }

        /**
         * Returns true, so Lucene may deliver documents in any order; the adapter keeps no order
         * between calls.
         */
        @Override
        public boolean acceptsDocsOutOfOrder() {
            return true;
        }

        @Override
        public void collect(int docNum) throws IOException {
            try {
                // docNum counts within the segment; adding the segment's base gives the number in
                // the whole searcher, through which the result resolves its document and index.
                DocumentSearchResult result = new DocumentSearchResult(fSearcher, iDocBase + docNum, iScorer.score());
                for (SearchResultCollector collector : iResultCollectors) {
                    collector.examineResult(result);
                }
            } catch (SearchException e) {
                // search rethrows it, so the results are not reported complete.
                throw new IOException(e);
            }
        }
    }
}
