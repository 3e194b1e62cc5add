/*
 * Holds a piece of text with character ranges to highlight in it, and renders it with each range
 * wrapped in marker strings. Newlines become spaces in the text the ranges index. Each newline
 * becomes exactly one space, so both texts have the same length and an offset fits either. Extents
 * are kept in the order they were added.
 */
package com.mathworks.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The stored search terms from the {@link SearchResult} with matching strings highlighted.
 */
public class SearchHighlight
{
    private final String fOriginalText;
    private final String fHighlightText;
    private final List<Extent> fExtents = new ArrayList<Extent>();

    public SearchHighlight(String highlightText)
    {
        fOriginalText = highlightText;
        fHighlightText = highlightText.replaceAll("\\n", " ");
    }

    public void addExtent(int start, int end)
    {
        fExtents.add(new Extent(start, end));
    }

    public String getHighlightText()
    {
        return fHighlightText;
    }

    public String getOriginalText()
    {
        return fOriginalText;
    }

    public List<Extent> getExtents()
    {
        return Collections.unmodifiableList(fExtents);
    }

    @Override
    public String toString()
    {
        return toString("[", "]");
    }

    /**
     * Walks the extents in the order added, copying the gap before each and then the marked range.
     * They must therefore be ascending, non-overlapping and within the text, or substring throws.
     * Example: text "a cat" with extent 2..5 gives "a [cat]".
     */
    public String toString(String beforeExtent, String afterExtent)
    {
        StringBuilder out = new StringBuilder();
        int index = 0;
        for (Extent extent : fExtents) {
            out.append(fHighlightText.substring(index, extent.getStart()));
            out.append(beforeExtent);
            out.append(fHighlightText.substring(extent.getStart(), extent.getEnd()));
            out.append(afterExtent);
            index = extent.getEnd();
        }
        out.append(fHighlightText.substring(index));
        return out.toString();
    }

    public class Extent
    {
        private int iStart;
        private int iEnd;

        public Extent(int start, int end)
        {
            iStart = start;
            iEnd = end;
        }

        public int getStart()
        {
            return iStart;
        }

        public int getEnd()
        {
            return iEnd;
        }

        public String getText()
        {
            return SearchHighlight.this.getHighlightText().substring(getStart(), getEnd());
        }

        @Override
        public String toString()
        {
            return "[" + iStart + " : " + iEnd + "]";
        }
    }
}
