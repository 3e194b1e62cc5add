package com.mathworks.search;

import java.io.IOException;

/**
 * Simple interface parts for search indexing.
 *
 * <p/>
 * Typical Use:
 * <ol>
 * <li>{@link #openIndex()}
 * <li>For each document to index:
 *    <ol>
 *    <li>use implementation-specific methods to produce an IndexDocument to index
 *    <li>{@link #addDocument(com.mathworks.search.IndexDocument)}
 *    </ol>
 * <li>{@link #closeIndex()}
 * </ol>
 *
 */
public interface Indexer {

   /**
    * Opens the index for editing
    * @throws IOException if there is a problem opening the index
    */
   void openIndex() throws IOException;

   /**
    * Adds a single document to this index.
    * @param document the document to add - must not be null.
    * @throws IOException if there is a problem adding the document.
    */
   void addDocument( final IndexDocument document ) throws IOException;

   /**
    * Commits the changes to the index and closes it.
    * @throws IOException if there is a problem committing the updates to the index.
    */
   void closeIndex() throws IOException;

}
