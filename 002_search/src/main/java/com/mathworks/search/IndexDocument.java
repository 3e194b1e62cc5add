package com.mathworks.search;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This class represents a unit of data that is stored when indexing documents.
 * A document may consist of multiple fields, each of which is a different unit of
 * searchable text.  For example, a product requirements document might have two fields,
 * Title and Content.
 */
public class IndexDocument<T extends SearchField> {
   /**
    * The default of 1 leaves the document's weight unchanged when it is indexed.
    */
   private float fBoost = 1;

   private final Map<T,String> fIndexValues = new HashMap<T, String>();

   public IndexDocument() {

  }

   public IndexDocument( final Map<T,String> fieldValues ) {
      // Copies the entries, so later changes to the caller's map do not reach this document. A
      // null map throws NullPointerException.
      fIndexValues.putAll( fieldValues );
   }

   /**
    * Add a field value to this index document.
    * @param field the field whose value is being set.
    * @param value the value that should be indexed as that field's value
    */
   public void addFieldValue( final T field, final String value ) {
      // Each field holds one value; adding the same field again replaces the earlier value.
      fIndexValues.put( field, value );
   }

   public Map<T, String> getIndexValues() {
      // This is a read-only view, so it also shows values added later.
      return Collections.unmodifiableMap( fIndexValues );
   }

   /**
    * Specifies the boost for this entire document.
    *
    * @param boost - indicates how this whole document should be boosted when indexed.
    * This number can be less than 1 to penalize this document, and greater
    * than 1 to boost this document above its fellows.
    */
   public void setBoost( final float boost ) {
      fBoost = boost;
   }

   public float getBoost() {
      return fBoost;
   }
}
