/*
 * Builds in-memory indexes of titled documents with LuceneIndexer and searches them through
 * LuceneSearchEngine. Hits go into a Collector that records titles, scores and a "source" value
 * per title. The tests cover ranking, searching several locations whose metadata fills fields the
 * documents lack, field weights, prefix and wildcard terms, case in an extra field, searching
 * after closeIndex, suggestions and explanations. The index, search and searchAgainAfterCloseIndex
 * helpers are package-level so other tests reuse them.
 */
package com.mathworks.search.lucene;

import com.mathworks.search.IndexDocument;
import com.mathworks.search.SearchException;
import com.mathworks.search.SearchField;
import com.mathworks.search.SearchLanguage;
import com.mathworks.search.SearchResult;
import com.mathworks.search.SearchResultCollector;
import com.mathworks.search.SearchStringParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.lucene.search.Explanation;
import org.junit.Test;

import static com.mathworks.search.lucene.IndexersTest.document;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LuceneSearchEngineTest {

    /**
     * Keeps the hits' titles in the order they came, each hit's score and source by its title,
     * and whether the results were completed.
     */
    static class Collector implements SearchResultCollector {
        /**
         * Keeps arrival order and repeats, unlike the two maps below.
         */
        final List<String> iTitles = new ArrayList<String>();
        /**
         * A TreeMap keyed by title prints its keys sorted whatever the hit order, and a repeated
         * title overwrites the earlier entry.
         */
        final Map<String, Float> iScores = new TreeMap<String, Float>();
        final Map<String, String> iSources = new TreeMap<String, String>();
        boolean iComplete;

        public void examineResult(SearchResult result) {
            iTitles.add(result.getFieldValue("title"));
            iScores.put(result.getFieldValue("title"), result.getScore());
            iSources.put(result.getFieldValue("title"), result.getFieldValue("source"));
        }

        public void resultsComplete() {
            iComplete = true;
        }
    }

    /**
     * Each title also serves as its document's id, so equal titles give equal ids.
     */
    static IndexLocation index(SearchLanguage language, String... titles) throws IOException {
        IndexLocation location = new RAMDirectoryIndexLocation();
        LuceneIndexer indexer = new LuceneIndexer(location, language);
        indexer.openIndex();
        for (String title : titles) {
            indexer.addDocument(document(title, title));
        }
        indexer.closeIndex();
        return location;
    }

    static Collector search(LuceneSearchEngine engine, String searchString) throws SearchException {
        Collector collector = new Collector();
        // The plain parser form takes no field map, so these strings cannot name fields.
        engine.search(SearchStringParser.buildSearchCriteria(searchString), collector);
        return collector;
    }

    private static LuceneSearchEngine engine(SearchLanguage language, IndexLocation... locations) {
        // TITLE is the only field searched when the criteria names none.
        return new LuceneSearchEngine(language, Arrays.asList(TestField.TITLE), locations);
    }

    @Test
    public void collectsTheMatchingDocumentsWithScores() throws Exception {
        // "bar chart" holds no "plot" and is left out; the one-word title is expected to score
        // above the two-word one.
        Collector collector = search(engine(SearchLanguage.ENGLISH, index(SearchLanguage.ENGLISH, "plot line", "bar chart", "plot")), "plot");
        assertEquals("[plot, plot line]", collector.iScores.keySet().toString());
        assertTrue(collector.iScores.get("plot") > collector.iScores.get("plot line"));
        assertTrue(collector.iComplete);
    }

    @Test
    public void searchesSeveralLocationsAndReadsMissingFieldsFromTheirMetadata() throws Exception {
        IndexLocation first = index(SearchLanguage.ENGLISH, "plot one", "other");
        // Neither index stores a source, so each hit's source can only come from its location's
        // metadata.
        first.addMetaData("source", "first");
        IndexLocation second = index(SearchLanguage.ENGLISH, "plot two");
        second.addMetaData("source", "second");
        // "other" does not match, so only one title per location is expected.
        Collector collector = search(engine(SearchLanguage.ENGLISH, first, second), "plot");
        assertEquals("{plot one=first, plot two=second}", collector.iSources.toString());
    }

    @Test
    public void weightedFieldRanksItsMatchAbove() throws Exception {
        IndexLocation location = new RAMDirectoryIndexLocation();
        LuceneIndexer indexer = new LuceneIndexer(location, SearchLanguage.ENGLISH);
        indexer.openIndex();
        // The document helper takes the id first, so these hits are keyed by their titles "other"
        // and "plot".
        IndexDocument bodyMatch = document("body match", "other");
        bodyMatch.addFieldValue(TestField.BODY, "plot");
        IndexDocument titleMatch = document("title match", "plot");
        titleMatch.addFieldValue(TestField.BODY, "other");
        indexer.addDocument(bodyMatch);
        indexer.addDocument(titleMatch);
        indexer.closeIndex();
        Map<String, SearchField> fields = new HashMap<String, SearchField>();
        fields.put("title", TestField.TITLE);
        fields.put("body", TestField.BODY);

        Collector collector = new Collector();
        // The string names both fields, so TITLE as the engine's only default does not limit it;
        // weight 2.5 on title must lift the title match above the body match.
        engine(SearchLanguage.ENGLISH, location).search(SearchStringParser.buildSearchCriteria("title,2.5;body:plot", fields), collector);
        assertTrue(collector.iScores.get("plot") > collector.iScores.get("other"));
    }

    @Test
    public void partialWordsAndWildcardsFindTheirTermsAndSplitWordsFallBack() throws Exception {
        LuceneSearchEngine english = engine(SearchLanguage.ENGLISH, index(SearchLanguage.ENGLISH, "plotting", "counter", "color"));
        assertEquals("[plotting]", search(english, "plott*").iScores.keySet().toString());
        // "color" holds no t, so only "counter" fits the pattern c, anything, t, anything, r.
        assertEquals("[counter]", search(english, "c*t*r").iScores.keySet().toString());
        LuceneSearchEngine japanese = engine(SearchLanguage.JAPANESE, index(SearchLanguage.JAPANESE, "東京都庁", "大阪"));
        // The same prefix search runs on an index and engine built for Japanese.
        assertEquals("[東京都庁]", search(japanese, "東京都*").iScores.keySet().toString());
    }

    /**
     * Titled "bar" and "line", with the ids "PlotX" and "plotx" that only their case tells apart.
     */
    static IndexLocation mixedCaseIds() throws IOException {
        IndexLocation location = new RAMDirectoryIndexLocation();
        LuceneIndexer indexer = new LuceneIndexer(location, SearchLanguage.ENGLISH);
        indexer.openIndex();
        indexer.addDocument(document("PlotX", "bar"));
        indexer.addDocument(document("plotx", "line"));
        indexer.closeIndex();
        return location;
    }

    @Test
    public void prefixAndWildcardKeepTheCaseOfAnUnanalyzedFieldAfterAnAnalyzedOne() throws Exception {
        // Neither title starts with "plot", so any hit must come through the id field; "Plot*" is
        // expected to find only "PlotX", so the id field is searched with the case as typed.
        LuceneSearchEngine engine = new LuceneSearchEngine(SearchLanguage.ENGLISH, Arrays.asList(TestField.TITLE, TestField.ID), mixedCaseIds());
        assertEquals("[bar]", search(engine, "Plot*").iScores.keySet().toString());
        assertEquals("[bar]", search(engine, "Pl*tX").iScores.keySet().toString());
    }

    @Test
    public void searchesAgainAfterCloseIndexAndLeavesTheLocationsSearcherOpen() throws Exception {
        searchAgainAfterCloseIndex();
    }

    /**
     * Also run by the later parts' tests, against their own engine.
     */
    static void searchAgainAfterCloseIndex() throws Exception {
        IndexLocation location = index(SearchLanguage.ENGLISH, "plot", "line");
        LuceneSearchEngine single = engine(SearchLanguage.ENGLISH, location);
        LuceneSearchEngine several = engine(SearchLanguage.ENGLISH, location, index(SearchLanguage.ENGLISH, "plot two"));
        // Searching before closeIndex opens the engines' searchers, so the later searches run on
        // closed engines.
        search(single, "plot");
        search(several, "plot");
        single.closeIndex();
        several.closeIndex();
        assertEquals("[plot]", search(single, "plot").iScores.keySet().toString());
        assertEquals("[plot, plot two]", search(several, "plot").iScores.keySet().toString());
        // A new engine on the same location still finds "plot" after both engines closed.
        assertEquals("[plot]", search(engine(SearchLanguage.ENGLISH, location), "plot").iScores.keySet().toString());
    }

    @Test
    public void suggestsForAFieldAndExplainsTheTopHits() throws Exception {
        LuceneSearchEngine engine = engine(SearchLanguage.ENGLISH, index(SearchLanguage.ENGLISH, "plot", "plot line", "plan", "line"));
        // "plot" stands in two titles and "plan" in one, and they are expected in that order;
        // "line" does not start with "pl".
        assertEquals(Arrays.asList("plot", "plan"), engine.suggest(TestField.TITLE, "pl", 5).getSuggestions());
        // With no field, suggest is expected to report a total of zero.
        assertEquals(0, engine.suggest(null, "pl", 5).getTotal());

        // Asks for the top single hit's explanation in the title field, keyed by that hit's title.
        Map<String, Explanation> explanations = engine.explain(SearchStringParser.buildSearchCriteria("plot"), "title", 1);
        assertEquals("[plot]", explanations.keySet().toString());
        assertTrue(explanations.get("plot").getValue() > 0);
    }
}
