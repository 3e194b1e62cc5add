/*
 * Runs ranked searches through LuceneSearchEngine over indexes built by LuceneSearchEngineTest's
 * helpers. The tests check result limits, per-location metadata, how simple, prefix and wildcard
 * words are matched, Japanese phrases, and score explanations. A Collector gathers the hits, and
 * the tests read its titles in rank order, its sources keyed by title, and whether it was told the
 * results are complete.
 */
package com.mathworks.search.lucene;

import com.mathworks.search.BooleanSearchOperator;
import com.mathworks.search.SearchCriteria;
import com.mathworks.search.SearchLanguage;
import com.mathworks.search.SearchResult;
import com.mathworks.search.SearchStringParser;
import com.mathworks.search.SimpleSearchExpression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.lucene.search.Explanation;
import org.junit.Test;

import static com.mathworks.search.lucene.LuceneSearchEngineTest.Collector;
import static com.mathworks.search.lucene.LuceneSearchEngineTest.index;
import static com.mathworks.search.lucene.LuceneSearchEngineTest.mixedCaseIds;
import static com.mathworks.search.lucene.LuceneSearchEngineTest.search;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RankedSearchTest
{
    /**
     * Every engine built here searches only the title field.
     */
    private static LuceneSearchEngine engine(SearchLanguage language, IndexLocation... locations)
    {
        return new LuceneSearchEngine(language, Arrays.asList(TestField.TITLE), locations);
    }

    @Test
    public void maxResultsGivesTheBestHitsFirstAndZeroGivesAll() throws Exception
    {
        // Three of the four titles hold "plot", and the shorter titles are expected to rank
        // higher.
        IndexLocation location = index(SearchLanguage.ENGLISH, "plot line color", "plot", "bar", "plot line");
        // Metadata set on the location is expected back with each hit, keyed by title in the
        // collector's sources.
        location.addMetaData("source", "here");
        LuceneSearchEngine engine = engine(SearchLanguage.ENGLISH, location);
        SearchCriteria criteria = SearchStringParser.buildSearchCriteria("plot");

        // With a limit of 2, only the two best of the three matches arrive, best first, and the
        // collector is still told the results are complete.
        criteria.setMaxResults(2);
        Collector best = new Collector();
        engine.search(criteria, best);
        assertEquals(Arrays.asList("plot", "plot line"), best.iTitles);
        assertEquals("[here, here]", best.iSources.values().toString());
        assertTrue(best.iComplete);

        // Zero lifts the limit, so all three plot documents come back; "bar" never matches.
        criteria.setMaxResults(0);
        Collector all = new Collector();
        engine.search(criteria, all);
        assertEquals("{plot=here, plot line=here, plot line color=here}", all.iSources.toString());
    }

    @Test
    public void simpleWordIsSearchedAsTyped() throws Exception
    {
        LuceneSearchEngine engine = engine(SearchLanguage.ENGLISH, index(SearchLanguage.ENGLISH, "c plus", "java"));
        Collector collector = new Collector();
        // The expression is built directly rather than parsed, so "c++" reaches the analyzer as
        // typed. The analyzer splits at '+', as MWAnalyzerTest shows, so only "c" is searched, and
        // "c plus" holds it.
        engine.search(new SearchCriteria(new SimpleSearchExpression("c++", BooleanSearchOperator.MUST_OCCUR)), collector);
        assertEquals(Arrays.asList("c plus"), collector.iTitles);
    }

    @Test
    public void prefixAndWildcardKeepTheCaseOfAnUnanalyzedFieldAfterAnAnalyzedOne() throws Exception
    {
        // ID, which is not analyzed, comes after the analyzed TITLE. The mixed-case "Plot*" and
        // "Pl*tX" must keep their case to match the document titled "bar" through its ID.
        LuceneSearchEngine engine = new LuceneSearchEngine(SearchLanguage.ENGLISH, Arrays.asList(TestField.TITLE, TestField.ID), mixedCaseIds());
        assertEquals(Arrays.asList("bar"), search(engine, "Plot*").iTitles);
        assertEquals(Arrays.asList("bar"), search(engine, "Pl*tX").iTitles);
    }

    @Test
    public void searchesAgainAfterCloseIndexAndLeavesTheLocationsSearcherOpen() throws Exception
    {
        LuceneSearchEngineTest.searchAgainAfterCloseIndex();
    }

    @Test
    public void splitJapaneseWordMatchesOnlyAsAPhrase() throws Exception
    {
        // The CJK analyzer splits "東京都" into the bigrams 東京 and 京都. "京都と東京" holds both, but only
        // "東京都庁" holds them side by side, so the word matches only as a phrase.
        LuceneSearchEngine engine = engine(SearchLanguage.JAPANESE, index(SearchLanguage.JAPANESE, "東京都庁", "京都と東京"));
        assertEquals(Arrays.asList("東京都庁"), search(engine, "東京都").iTitles);
    }

    @Test
    public void explainsTheTopHitsInRankOrder() throws Exception
    {
        LuceneSearchEngine engine = engine(SearchLanguage.ENGLISH, index(SearchLanguage.ENGLISH, "plot line", "plot", "plot line color"));
        // Only the top 2 hits are explained. The loop checks that each explanation's value equals
        // the hit's score and that the entries come in rank order.
        Map<SearchResult, Explanation> explanations = engine.explain(SearchStringParser.buildSearchCriteria("plot"), 2);
        List<String> titles = new ArrayList<String>();
        for (Map.Entry<SearchResult, Explanation> entry : explanations.entrySet()) {
            titles.add(entry.getKey().getFieldValue("title"));
            // Scores are floats, so they are compared within 1e-6.
            assertEquals(entry.getKey().getScore(), entry.getValue().getValue(), 1e-6f);
        }
        assertEquals(Arrays.asList("plot", "plot line"), titles);

        // An engine built with no index location: explain returns null, and a search still reports
        // completion with no hits.
        LuceneSearchEngine empty = new LuceneSearchEngine(SearchLanguage.ENGLISH, Collections.singleton(TestField.TITLE));
        assertNull(empty.explain(SearchStringParser.buildSearchCriteria("plot"), 2));
        Collector none = search(empty, "plot");
        assertTrue(none.iTitles.isEmpty() && none.iComplete);
    }
}
