/*
 * Checks prefix highlighting, where the longest keyword that begins a word is marked: "plot"
 * rather than "pl".
 */
package com.mathworks.search;

import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TextHighlighterTest
{
    @Test
    public void marksTheKeywordAtTheStartOfEachWordAndLeavesOtherWordsPlain()
    {
        TextHighlighter highlighter = new TextHighlighter(TextHighlighter.HighlightRule.PREFIX, Arrays.asList("plot", "li", "pl"));
        SearchHighlight highlight = highlighter.addHighlightsToString("plot the line\nsplit plots");
        // The expected text shows the newline as a space, and "split" stays plain because it holds
        // "pl" but not at its start.
        assertEquals("<b>plot</b> the <b>li</b>ne split <b>plot</b>s", highlight.toString("<b>", "</b>"));
    }
}
