package com.mathworks.search.lucene;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * An index in a folder on disk, as a caller would write one. Each call opens a new directory,
 * since the indexer closes the one it was given.
 */
class FolderIndexLocation extends IndexLocation {

   private final File fFolder;

   FolderIndexLocation( final File folder ) {
      fFolder = folder;
   }

   @Override
   public Directory getSearchDirectory() {
      try {
         return FSDirectory.open( fFolder );
      } catch ( IOException e ) {
         throw new UncheckedIOException( e );
      }
   }
}
