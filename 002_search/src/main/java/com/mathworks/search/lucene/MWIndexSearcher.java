package com.mathworks.search.lucene;

import java.io.IOException;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;

/**
 * The searcher of a single location: a reader and a searcher over the location's directory, as
 * the reader saw it when this searcher was created.
 */
public class MWIndexSearcher implements MWSearcher {

   private final IndexLocation fLocation;
   private final IndexReader fReader;
   private final IndexSearcher fSearcher;

   public MWIndexSearcher( final IndexLocation location ) throws IOException {
      fLocation = location;
      fReader = DirectoryReader.open( location.getSearchDirectory() );
      fSearcher = new IndexSearcher( fReader );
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
   public IndexLocation getIndexForDocument( final int docNum ) {
      // Every document of this searcher lies in its one location.
      return fLocation;
   }

   @Override
   public void close() throws IOException {
      fReader.close();
   }
}
