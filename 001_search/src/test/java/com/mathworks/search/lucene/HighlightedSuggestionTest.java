package com.mathworks.search.lucene;

import com.mathworks.search.SearchLanguage;

import java.util.Arrays;

import org.junit.Test;

import static com.mathworks.search.lucene.LuceneSearchEngineTest.index;
import static org.junit.Assert.assertEquals;

public class HighlightedSuggestionTest
{
    @Test
    public void suggestsHighlightedTermsAndPhrases() throws Exception
    {
        LuceneSearchEngine engine = new LuceneSearchEngine(SearchLanguage.ENGLISH, Arrays.asList(TestField.TITLE),
          index(SearchLanguage.ENGLISH, "plot line", "plot lid", "plot lid", "place line", "plan", "plot lines"));
        assertEquals("[[pl]ot, [pl]ace, [pl]an]", engine.suggest(TestField.TITLE, "pl", 5).getSuggestions().toString());
        assertEquals("[[plot] [li]d, [plot] [li]ne, [plot] [li]nes]",
                     engine.suggest(TestField.TITLE, "plot li", 5).getSuggestions().toString());
        // "plan" and "place" each stand in one document, never the same one.
        assertEquals(0, engine.suggest(TestField.TITLE, "plan place l", 5).getTotal());
        // Whitespace before a single word leaves no full word to intersect with.
        assertEquals("[ [li]d,  [li]ne,  [li]nes]", engine.suggest(TestField.TITLE, " li", 5).getSuggestions().toString());
        // No document holds a body.
        assertEquals(0, engine.suggest(TestField.BODY, "li", 5).getTotal());
    }
}
