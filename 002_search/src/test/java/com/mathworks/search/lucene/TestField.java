/*
 * Declares four fields for the tests, each a SearchField named by its lower-case constant name.
 * The three flags are given as stored, indexed and analyzed, in that order.
 */
package com.mathworks.search.lucene;

import com.mathworks.search.SearchField;

/**
 * The fields a caller of the library declares, one of each kind the indexer maps.
 */
public enum TestField implements SearchField {
   TITLE( true, true, true ),
   BODY( false, true, true ),
   /**
    * ID is indexed but not analyzed, so its values stay whole terms with their case.
    */
   ID( true, true, false ),
   NOTE( true, false, false );

   private final boolean fStored;
   private final boolean fIndexed;
   private final boolean fAnalyzed;

   TestField( final boolean stored, final boolean indexed, final boolean analyzed ) {
      fStored = stored;
      fIndexed = indexed;
      fAnalyzed = analyzed;
   }

   public String getFieldName() {
      return name().toLowerCase();
   }

   public boolean isIndexed() {
      return fIndexed;
   }

   public boolean isStored() {
      return fStored;
   }

   public boolean isAnalyzed() {
      return fAnalyzed;
   }
}
