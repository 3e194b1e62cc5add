package com.mathworks.search;

import java.io.IOException;

/**
 * An interface for an indexer. Classes should implement this to index resources.
 */
public interface Indexer {

 /**
  * Method used to open an index for writing
  * @throws IOException
  */
 void openIndex() throws IOException;
 
 /**
  * Method used to add an index document to the index
  * @param d an {@link IndexDocument} containing the text to add to the index
  */
 void addDocument(IndexDocument d) throws IOException;

 /**
  * Method used to delete all documents that match a specific searchfield and with the given value
  * @param f the {@link SearchField} that must hold the given value in the document
  * @param value all documents that hold this value will be deleted from the index
  * @throws IOException
  */
 void deleteDocuments(SearchField f, String value) throws IOException;

 /**
  * Method used to close the current index
  * @throws IOException
  */
 void closeIndex() throws IOException;
}
