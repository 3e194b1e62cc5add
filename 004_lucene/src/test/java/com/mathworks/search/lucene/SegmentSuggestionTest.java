package com.mathworks.search.lucene;

import com.mathworks.search.SearchLanguage;
import com.mathworks.search.SearchSuggestions;

import java.util.Arrays;

import org.junit.Test;

import static com.mathworks.search.lucene.LuceneSearchEngineTest.index;
import static org.junit.Assert.assertEquals;

public class SegmentSuggestionTest {

    @Test
    public void suggestsFromEverySegment() throws Exception {
        // Two locations, so the engine's combined reader has a segment for each.
        LuceneSearchEngine engine = new LuceneSearchEngine(SearchLanguage.ENGLISH, Arrays.asList(TestField.TITLE),
                index(SearchLanguage.ENGLISH, "plot line", "plot line"),
                index(SearchLanguage.ENGLISH, "plot lid", "bar lime", "bar"));
        assertEquals("[[li]ne, [li]d, [li]me]", engine.suggest(TestField.TITLE, "li", 5).getSuggestions().toString());
        assertEquals("[[plot] [li]ne, [plot] [li]d]", engine.suggest(TestField.TITLE, "plot li", 5).getSuggestions().toString());
        // The first segment holds no "bar", so only the second one suggests.
        assertEquals("[[bar] [li]me]", engine.suggest(TestField.TITLE, "bar li", 5).getSuggestions().toString());
        // Both words stand in the second segment, but never together with a word starting "li".
        SearchSuggestions none = engine.suggest(TestField.TITLE, "plot bar li", 5);
        assertEquals(0, none.getTotal());
        // "lime" and "plot" each stand in one document of the second segment, never the same one.
        assertEquals(0, engine.suggest(TestField.TITLE, "lime plot l", 5).getTotal());
        // Whitespace before a single word leaves no full word to intersect with.
        assertEquals("[ [li]ne,  [li]d,  [li]me]", engine.suggest(TestField.TITLE, " li", 5).getSuggestions().toString());
        // No document holds a body.
        assertEquals(0, engine.suggest(TestField.BODY, "li", 5).getTotal());
    }

    @Test
    public void phraseFoundInSeveralSegmentsIsSuggestedOnce() throws Exception {
        LuceneSearchEngine engine = new LuceneSearchEngine(SearchLanguage.ENGLISH, Arrays.asList(TestField.TITLE),
                index(SearchLanguage.ENGLISH, "plot line color", "plot line width", "surface mesh"),
                index(SearchLanguage.ENGLISH, "plot linear fit", "lines only here", "plot line style"));
        assertEquals("[[plot] [li]ne, [plot] [li]near]", engine.suggest(TestField.TITLE, "plot li", 5).getSuggestions().toString());
    }
}
