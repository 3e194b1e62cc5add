package com.mathworks.search.lucene;

import org.apache.lucene.store.Directory;
import org.apache.lucene.store.RAMDirectory;

/**
 * An index held in memory, in a new directory of its own.
 */
public class RAMDirectoryIndexLocation extends IndexLocation {

    private final Directory fDirectory = new RAMDirectory();

    @Override
    public Directory getSearchDirectory() {
        return fDirectory;
    }
}
