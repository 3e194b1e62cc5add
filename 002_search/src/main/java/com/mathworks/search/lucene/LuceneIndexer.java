package com.mathworks.search.lucene;

import com.mathworks.search.IndexDocument;
import com.mathworks.search.Indexer;
import com.mathworks.search.SearchField;
import com.mathworks.search.SearchLanguage;

import java.io.IOException;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.Directory;

/**
 * This class is a simple implementation of the Indexer interface
 * that uses Lucene.
 */
public class LuceneIndexer implements Indexer {

   private final IndexLocation fLocation;
   private final SearchLanguage fLanguage;
   private final Analyzer fAnalyzer;
   private final boolean fOverwrite;

   private IndexWriter fWriter;

   /**
    * Constructs a LuceneIndexer that overwrites on opening the index for editing and creates a
    * new Lucene analyzer for you.
    *
    * @param location the IndexLocation
    * @param language the search language
    */
   public LuceneIndexer( final IndexLocation location, final SearchLanguage language ) throws IOException {
      // The default analyzer comes from the language, so the search side must use the matching
      // analyzer for the same language.
      this( location, language, getDefaultIndexAnalyzer(language));
   }

   /**
    * Constructs a LuceneIndexer that overwrites on opening the index for editing.
    *
    * @param location the IndexLocation
    * @param language the search language
    * @param analyzer  the Lucene analyzer to use
    */
   public LuceneIndexer( final IndexLocation location, final SearchLanguage language, final Analyzer analyzer )
         throws IOException {
      this( location, language, analyzer, true );
   }

   /**
    * Constructs a LuceneIndexer.
    *
    * @param location the IndexLocation
    * @param language the search language
    * @param analyzer  the Lucene analyzer to use.
    * @param overwrite determines whether you want to add to the existing index or overwrite it.  If true,
    *                  the index will be blown away when you call {@link #openIndex}
    */
   public LuceneIndexer( final IndexLocation location, final SearchLanguage language, final Analyzer analyzer,
                         final boolean overwrite ) throws IOException {
      fLocation = location;
      fLanguage = language;
      fAnalyzer = analyzer;
      fOverwrite = overwrite;
   }

   public static Analyzer getDefaultIndexAnalyzer( final SearchLanguage language ) {
      return new MWAnalyzer( language ).getIndexAnalyzer();
   }

   Directory getLuceneDirectory() {
      return fLocation.getSearchDirectory();
   }

   @Override
   public void openIndex() throws IOException {
      final Directory dir = getLuceneDirectory();
      // A new index is created when none exists, even when overwrite is false, because appending
      // needs an existing index. When overwrite is true, any existing contents are discarded.
      final boolean createIndex = !IndexReader.indexExists( dir ) || fOverwrite;
      fWriter = new IndexWriter( getLuceneDirectory(), fAnalyzer, createIndex );
      // Compound files keep each segment in a single file, which reduces the number of open files.
      fWriter.setUseCompoundFile( true );
      // Lifts the per-field term limit so long documents are indexed in full, not cut off after
      // the first terms.
      fWriter.setMaxFieldLength( Integer.MAX_VALUE );

   }

   @Override
   public synchronized void addDocument( final IndexDocument document ) throws IOException {
      final Document luceneDoc = createDocument( document.getIndexValues() );
      luceneDoc.setBoost( document.getBoost() );
      fWriter.addDocument( luceneDoc );
   }

   /**
    * Merges whole existing indexes into this one; also requires an open index.
    */
   void addDirectories( final Directory... directories ) throws IOException {
      fWriter.addIndexes( directories );
   }

   /**
    * Adds one Lucene field per entry, in the map's iteration order.
    */
   private static Document createDocument( final Map<SearchField,String> fieldValues ) {
      final Document document = new Document();
      for( final Map.Entry<SearchField,String> fieldInfo : fieldValues.entrySet() ) {
         final Field field = createField( fieldInfo.getKey(), fieldInfo.getValue() );
         document.add( field );
      }
      return document;
   }

   /**
    * A field that is not indexed gets Index.NO whatever isAnalyzed says. TOKENIZED runs the text
    * through the analyzer, while UN_TOKENIZED keeps the whole value as a single term.
    */
   private static Field createField( final SearchField field, final String fieldText ) {
      final Field.Store store = field.isStored() ? Field.Store.YES : Field.Store.NO;
      Field.Index index = Field.Index.NO;
      if ( field.isIndexed() ) {
         if ( field.isAnalyzed() ) {
            index = Field.Index.TOKENIZED;
         } else {
            index = Field.Index.UN_TOKENIZED;
         }
      }
      return new Field( field.getFieldName(), fieldText, store, index );
   }

   @Override
   public void closeIndex() throws IOException {
      // Optimizing merges the segments. The finally block makes sure the directory and the writer
      // are both closed even if optimize throws. openIndex must be called again before any further
      // adds.
      try {
         fWriter.optimize();
      } finally {
         fWriter.getDirectory().close();
         fWriter.close();
      }
   }

   Analyzer getAnalyzer() {
      return fAnalyzer;
   }

   SearchLanguage getLanguage() {
      return fLanguage;
   }
}
