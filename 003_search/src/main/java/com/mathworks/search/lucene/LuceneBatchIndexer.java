package com.mathworks.search.lucene;

import com.mathworks.search.IndexDocument;
import com.mathworks.search.Indexer;
import com.mathworks.search.SearchField;
import com.mathworks.search.SearchLanguage;

import java.io.IOException;

import org.apache.lucene.store.Directory;

/**
 * An indexer that writes first to a RAM directory and then to the real index
 * when the index is closed.
 * 
 * Only one thread at a time writes to the real index.
 */
public class LuceneBatchIndexer implements Indexer {
    
    /**
     * Milliseconds to sleep between write attempts. There is no wait before the first attempt.
     */
    private long fWaitBetweenIndexAttempts = 5000;
    private final LuceneIndexer fRealIndexer;
    /**
     * Total number of write attempts made by closeIndex. A value of 1 means a single attempt.
     */
    private final int fNumAttempts;
    private LuceneIndexer fRAMIndexer;
    
    public LuceneBatchIndexer(IndexLocation location, SearchLanguage language) throws IOException {
        this(new LuceneIndexer(location, language));
    }
    
    public LuceneBatchIndexer(IndexLocation location, SearchLanguage language, int numAttempts) throws IOException {
        this(new LuceneIndexer(location, language), numAttempts);
    }
    
    public LuceneBatchIndexer(LuceneIndexer realIndexer) {
        this(realIndexer, 1);
    }
    
    public LuceneBatchIndexer(LuceneIndexer realIndexer, int numAttempts) {
        fRealIndexer = realIndexer;
        fNumAttempts = numAttempts;
    }
    
    public void setWaitBetweenIndexAttempts(long wait) {
        fWaitBetweenIndexAttempts = wait;
    }

    @Override
    public void openIndex() throws IOException {
        // Each batch gets a new RAM location and uses the real index's language, so its terms are
        // analyzed the same way as the real index.
        fRAMIndexer = new LuceneIndexer(new RAMDirectoryIndexLocation(), fRealIndexer.getLanguage());
        fRAMIndexer.openIndex();
    }

    @Override
    public void addDocument(IndexDocument doc) throws IOException {
        fRAMIndexer.addDocument(doc);
    }
    
    @Override
    public void deleteDocuments(SearchField field, String value) throws IOException {
        // Deletes only affect documents in the current RAM batch, not documents already in the
        // real index.
        fRAMIndexer.deleteDocuments(field, value);
    }

    /**
     * Delete all the documents whose field equals the specified value, from the
     * real index as opposed to the interim RAM index.
     */
    private synchronized void deleteFromRealIndexer(SearchField field, String value) throws IOException {
        fRealIndexer.openIndex();
        try {
            fRealIndexer.deleteDocuments(field, value);
        } finally {
            fRealIndexer.closeIndex();
        }
    }

    /**
     * Take the contents of the RAM index and write them to the real index.  If
     * writing fails, it is retried up to the configured number of attempts,
     * waiting between attempts (5 seconds by default).  The last failure is
     * rethrown if no attempt succeeds.
     */
    @Override
    public void closeIndex() throws IOException {
        // The RAM index must be closed (merged and committed) before its directory can be merged
        // into the real index.
        fRAMIndexer.closeIndex();
        IOException caughtException = null;
        for(int i = 0; i < fNumAttempts; i++) {
            if(i > 0) {
                try {
                    // Example: with 3 attempts at 5000 ms, every attempt fails after about 10 s of
                    // waiting. An interrupt ends the attempts, and the thread stays interrupted.
                    Thread.sleep(fWaitBetweenIndexAttempts);
                } catch(InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            try {
                tryToWriteIndex();
                return; // success!
            } catch(IOException ioe) {
                caughtException = ioe;
            }
        }
        throw caughtException;
    }
    
    /**
     * Synchronized on this indexer so its merges run one at a time. The finally closes the real
     * writer even when merging fails, so the next attempt can open it again.
     */
    private synchronized void tryToWriteIndex() throws IOException {
        fRealIndexer.openIndex();
        try {
            Directory ramDirectory = fRAMIndexer.getLuceneDirectory();
            fRealIndexer.addDirectories(ramDirectory);
        } finally {
            fRealIndexer.closeIndex();
        }
    }
}
