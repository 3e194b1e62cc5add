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
import org.apache.lucene.document.FieldType;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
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
      final boolean createIndex = !DirectoryReader.indexExists( dir ) || fOverwrite;
      final IndexWriterConfig config = new IndexWriterConfig( LuceneVersion.CURRENT_VERSION, fAnalyzer );
      config.setOpenMode( createIndex ? IndexWriterConfig.OpenMode.CREATE : IndexWriterConfig.OpenMode.APPEND );
      // Compound files keep each segment in a single file, which reduces the number of open files.
      config.setUseCompoundFile( true );
      // Lucene 4 sets no per-field term limit, so long documents are indexed in full.
      fWriter = new IndexWriter( getLuceneDirectory(), config );

   }

   @Override
   public synchronized void addDocument( final IndexDocument document ) throws IOException {
      final Document luceneDoc = createDocument( document.getIndexValues(), document.getBoost() );
      fWriter.addDocument( luceneDoc );
   }

   /**
    * Merges whole existing indexes into this one; also requires an open index.
    */
   void addDirectories( final Directory... directories ) throws IOException {
      fWriter.addIndexes( directories );
   }

   /**
    * Adds one Lucene field per entry, in the map's iteration order. Lucene 4 has no document
    * boost, so the document's boost is given to each of its indexed fields.
    */
   private static Document createDocument( final Map<SearchField,String> fieldValues, final float boost ) {
      final Document document = new Document();
      for( final Map.Entry<SearchField,String> fieldInfo : fieldValues.entrySet() ) {
         final Field field = createField( fieldInfo.getKey(), fieldInfo.getValue() );
         if ( fieldInfo.getKey().isIndexed() ) {
            field.setBoost( boost );
         }
         document.add( field );
      }
      return document;
   }

   /**
    * A field that is not indexed is only stored, whatever isAnalyzed says. An analyzed field runs
    * the text through the analyzer, while an unanalyzed one keeps the whole value as a single term.
    * Norms are kept, so that the boost counts.
    */
   private static Field createField( final SearchField field, final String fieldText ) {
      final FieldType type = new FieldType();
      type.setStored( field.isStored() );
      type.setIndexed( field.isIndexed() );
      type.setTokenized( field.isAnalyzed() );
      return new Field( field.getFieldName(), fieldText, type );
   }

   @Override
   public void closeIndex() throws IOException {
      // Merges the segments into one. The finally block makes sure the writer and then the
      // directory are both closed even if the merge throws. openIndex must be called again before
      // any further adds.
      try {
         fWriter.forceMerge( 1 );
      } finally {
         fWriter.close();
         fWriter.getDirectory().close();
      }
   }

   Analyzer getAnalyzer() {
      return fAnalyzer;
   }

   SearchLanguage getLanguage() {
      return fLanguage;
   }
}
