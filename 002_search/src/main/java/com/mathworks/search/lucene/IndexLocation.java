package com.mathworks.search.lucene;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.store.Directory;

/**
 * A location within Lucene where the index is stored.
 */
public abstract class IndexLocation {
 
    /**
     * Values shared by every document in this index. Search results return them when a document
     * lacks the requested field.
     */
    private final Map<String, String> fMetaData = new HashMap<String, String>();
    private MWIndexSearcher fSearcher = null;
    
    public abstract Directory getSearchDirectory();
    
    /**
     * Fetches the searcher for this directory, creating it on first use.
     */
    synchronized MWIndexSearcher getSearcher() throws IOException {
        if(fSearcher == null) {
            fSearcher = new MWIndexSearcher(this);
        }
        return fSearcher;
    }
    
    /**
     * Read-only view over the live map, so metadata added later is still visible through it.
     */
    Map<String, String> getMetaData() {
        return Collections.unmodifiableMap(fMetaData);
    }
    
    public synchronized void addMetaData(String key, String value) {
        fMetaData.put(key, value);
    }
    
    /**
     * Closes any searcher associated with this index.  Note that this should
     * not call {@link #getSearchDirectory()}.
     */
    public synchronized void closeIndex() throws IOException {
        // Does nothing if no searcher has been created yet. It never creates one just to close it.
        // The next getSearcher opens a new one.
        if(fSearcher != null) {
            fSearcher.close();
            fSearcher = null;
        }
    }
}
