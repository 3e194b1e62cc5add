package com.mathworks.search.lucene;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiReader;
import org.apache.lucene.index.ReaderUtil;
import org.apache.lucene.search.IndexSearcher;

/**
 * One searcher over several locations, built on each location's own searcher. The documents of
 * each location follow those of the locations before it.
 */
public class MWMultiSearcher implements MWSearcher {

    private final IndexLocation[] fLocations;
    /**
     * The combined number of each location's first document.
     */
    private final int[] fStarts;
    private final IndexReader fReader;
    private final IndexSearcher fSearcher;

    public MWMultiSearcher(IndexLocation[] locations) throws IOException {
        fLocations = locations.clone();
        fStarts = new int[locations.length];
        IndexReader[] readers = new IndexReader[locations.length];
        int start = 0;
        for (int i = 0; i < locations.length; i++) {
            readers[i] = locations[i].getSearcher().getReader();
            fStarts[i] = start;
            start += readers[i].maxDoc();
        }
        // The locations' readers stay open when this one closes; each location closes its own.
        fReader = new MultiReader(readers, false);
        fSearcher = new IndexSearcher(fReader);
    }

    @Override
    public IndexSearcher getSearcher() {
        return fSearcher;
    }

    @Override
    public IndexReader getReader() {
        return fReader;
    }

    @Override
    public IndexLocation getIndexForDocument(int docNum) {
        return fLocations[ReaderUtil.subIndex(docNum, fStarts)];
    }

    @Override
    public void close() throws IOException {
        fReader.close();
    }
}
