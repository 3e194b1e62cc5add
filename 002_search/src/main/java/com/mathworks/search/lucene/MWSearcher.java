package com.mathworks.search.lucene;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;

/**
 * A searcher over one or more index locations, as held by a search engine. Document numbers are
 * those of {@link #getReader()}.
 */
public interface MWSearcher {

   IndexSearcher getSearcher();

   IndexReader getReader();

   /**
    * @return the location that holds the document with the given number.
    */
   IndexLocation getIndexForDocument( int docNum );

   void close() throws IOException;
}
