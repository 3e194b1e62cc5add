/*
 * Exercises LuceneIndexer and LuceneBatchIndexer on in-memory indexes. Documents carry an id and a
 * title and are written between openIndex and closeIndex. They are then read back by opening a
 * reader on the location's directory and joining the stored ids in document-number order. The
 * tests check deletion by field value, that batched documents reach the location once closeIndex
 * runs, and that a batch write blocked by a held lock is tried the configured number of times
 * before its exception escapes.
 */
package com.mathworks.search.lucene;

import com.mathworks.search.IndexDocument;
import com.mathworks.search.SearchLanguage;

import java.io.IOException;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.LockObtainFailedException;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class IndexersTest {

    /**
     * Package-level so LuceneSearchEngineTest builds its documents the same way.
     */
    static IndexDocument document(String id, String title) {
        IndexDocument document = new IndexDocument();
        document.addFieldValue(TestField.ID, id);
        document.addFieldValue(TestField.TITLE, title);
        return document;
    }

    /**
     * Joins the stored ids without separators, so the result reads unambiguously only while every
     * id is one character, as in "13".
     */
    static String ids(IndexLocation location) throws IOException {
        IndexReader reader = DirectoryReader.open(location.getSearchDirectory());
        try {
            StringBuilder ids = new StringBuilder();
            for (int i = 0; i < reader.maxDoc(); i++) {
                ids.append(reader.document(i).get("id"));
            }
            return ids.toString();
        } finally {
            reader.close();
        }
    }

    @Test
    public void deletesTheDocumentsHoldingAValueAndKeepsTheRest() throws IOException {
        IndexLocation location = new RAMDirectoryIndexLocation();
        LuceneIndexer indexer = new LuceneIndexer(location, SearchLanguage.ENGLISH);
        indexer.openIndex();
        indexer.addDocument(document("1", "plot"));
        indexer.addDocument(document("2", "line"));
        indexer.addDocument(document("3", "plot"));
        // Removes every document whose id field holds "2", leaving documents 1 and 3, hence "13".
        indexer.deleteDocuments(TestField.ID, "2");
        indexer.closeIndex();
        assertEquals("13", ids(location));
    }

    @Test
    public void batchReachesTheRealIndexOnClose() throws IOException {
        IndexLocation location = new RAMDirectoryIndexLocation();
        LuceneBatchIndexer batch = new LuceneBatchIndexer(location, SearchLanguage.ENGLISH);
        batch.openIndex();
        batch.addDocument(document("1", "plot"));
        batch.addDocument(document("2", "line"));
        // The added documents are expected in the location, in order, only after this call.
        batch.closeIndex();
        assertEquals("12", ids(location));
    }

    @Test
    public void failingWriteIsTriedTheConfiguredNumberOfTimesThenThrown() throws IOException {
        IndexLocation location = new RAMDirectoryIndexLocation();
        // A one-element array lets the anonymous subclass increment a count held by this method,
        // because a captured local cannot be reassigned.
        final int[] attempts = { 0 };
        LuceneIndexer real = new LuceneIndexer(location, SearchLanguage.ENGLISH) {
            @Override
            public void openIndex() throws IOException {
                attempts[0]++;
                super.openIndex();
            }
        };
        // The 3 is the number of tries, and the counter is checked against it once the write
        // fails.
        LuceneBatchIndexer batch = new LuceneBatchIndexer(real, 3);
        // Zero wait keeps the test from sleeping between tries.
        batch.setWaitBetweenIndexAttempts(0);
        batch.openIndex();
        batch.addDocument(document("1", "plot"));
        // Another writer holds the real index's lock, so every write fails.
        IndexWriter holder = new IndexWriter(location.getSearchDirectory(),
                new IndexWriterConfig(LuceneVersion.CURRENT_VERSION, real.getAnalyzer()));
        try {
            batch.closeIndex();
            fail();
        } catch (LockObtainFailedException e) {
            assertEquals(3, attempts[0]);
        } finally {
            // Closing the holder in finally frees the lock even when an assertion fails.
            holder.close();
        }
    }
}
