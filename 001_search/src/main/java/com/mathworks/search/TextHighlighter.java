package com.mathworks.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Marks where keywords stand in a text, such as the typed words in a suggestion.
 */
public class TextHighlighter
{
    /**
     * A word of the text is separated from the next by whitespace.
     */
    private static final Pattern WORD_PATTERN = Pattern.compile("\\S+");

    /**
     * PREFIX marks the start of each word that begins with a keyword, as far as the keyword
     * reaches.
     */
    public enum HighlightRule
    {
        PREFIX
    }

    private final List<String> fKeywords = new ArrayList<String>();

    public TextHighlighter(HighlightRule rule, String keyword)
    {
        this(rule, Collections.singletonList(keyword));
    }

    public TextHighlighter(HighlightRule rule, Collection<String> keywords)
    {
        // PREFIX is the only rule. Keywords are trimmed, as the typed text they come from may end
        // in whitespace.
        for (String keyword : keywords) {
            fKeywords.add(keyword.trim());
        }
    }

    /**
     * Example: with the keywords "plot" and "li", "plot line" gives "[plot] [li]ne". Where several
     * keywords begin a word, the longest is marked.
     */
    public SearchHighlight addHighlightsToString(String text)
    {
        SearchHighlight highlight = new SearchHighlight(text);
        Matcher word = WORD_PATTERN.matcher(highlight.getHighlightText());
        while (word.find()) {
            int length = 0;
            for (String keyword : fKeywords) {
                if (word.group().startsWith(keyword)) {
                    length = Math.max(length, keyword.length());
                }
            }
            if (length > 0) {
                highlight.addExtent(word.start(), word.start() + length);
            }
        }
        return highlight;
    }
}
