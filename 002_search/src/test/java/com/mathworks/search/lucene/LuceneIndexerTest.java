/*
 * Writes documents with LuceneIndexer into a temporary folder and reads them back with plain
 * Lucene readers. The tests check how each field's flags map onto stored values and terms, how a
 * document boost scales scores, whether an indexer appends or overwrites, and that a location's
 * searcher opens again after new writes. The helpers document, index and terms are shared with
 * other tests. index opens the indexer, adds the documents in order and closes it, and the tests
 * open their readers only after that.
 */
package com.mathworks.search.lucene;

import com.mathworks.search.IndexDocument;
import com.mathworks.search.SearchLanguage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.util.BytesRef;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class LuceneIndexerTest {

   /**
    * A fresh folder for each test, so each index starts empty.
    */
   @Rule
   public TemporaryFolder fFolder = new TemporaryFolder();

   static IndexDocument<TestField> document( final String id, final String title, final String body ) {
      final IndexDocument<TestField> document = new IndexDocument<TestField>();
      document.addFieldValue( TestField.ID, id );
      document.addFieldValue( TestField.TITLE, title );
      document.addFieldValue( TestField.BODY, body );
      return document;
   }

   static void index( final LuceneIndexer indexer, final IndexDocument<?>... documents ) throws IOException {
      indexer.openIndex();
      for ( final IndexDocument<?> document : documents ) {
         indexer.addDocument( document );
      }
      indexer.closeIndex();
   }

   static List<String> terms( final IndexReader reader, final TestField field ) throws IOException {
      final List<String> terms = new ArrayList<String>();
      // MultiFields gives the terms of the whole index. iterator(null) starts a new enumeration,
      // and next returns the terms in sorted order until it returns null.
      final TermsEnum termsEnum = MultiFields.getTerms( reader, field.getFieldName() ).iterator( null );
      for ( BytesRef term = termsEnum.next(); term != null; term = termsEnum.next() ) {
         terms.add( term.utf8ToString() );
      }
      return terms;
   }

   @Test
   public void indexesEachFieldAsItsFlagsSay() throws IOException {
      final IndexLocation location = new FolderIndexLocation( fFolder.getRoot() );
      // ID is indexed but not analyzed, so "Doc One" stays one term with its case. TITLE is
      // analyzed, which gives lower-case terms that keep the underscore and split at the space and
      // the hyphen.
      final IndexDocument<TestField> document = document( "Doc One", "My_Var Plot-3D", "hidden words" );
      document.addFieldValue( TestField.NOTE, "kept, not searched" );
      index( new LuceneIndexer( location, SearchLanguage.ENGLISH ), document );

      final IndexReader reader = DirectoryReader.open( location.getSearchDirectory() );
      try {
         assertEquals( "My_Var Plot-3D", reader.document( 0 ).get( "title" ) );
         assertEquals( "kept, not searched", reader.document( 0 ).get( "note" ) );
         // BODY is indexed but not stored, so no value comes back for it.
         assertNull( reader.document( 0 ).get( "body" ) );
         // Terms print in sorted order, which is why "3d" comes first.
         assertEquals( "[3d, my_var, plot]", terms( reader, TestField.TITLE ).toString() );
         assertEquals( "[Doc One]", terms( reader, TestField.ID ).toString() );
         // NOTE is stored only, so the index holds no terms for it at all.
         assertNull( MultiFields.getTerms( reader, "note" ) );
      } finally {
         reader.close();
      }
   }

   @Test
   public void documentBoostRanksAboveItsTwin() throws IOException {
      final IndexLocation location = new FolderIndexLocation( fFolder.getRoot() );
      final IndexDocument<TestField> boosted = document( "boosted", "plot", "plot" );
      // A boost of 2 on one of two otherwise identical documents.
      boosted.setBoost( 2 );
      index( new LuceneIndexer( location, SearchLanguage.ENGLISH ), document( "plain", "plot", "plot" ), boosted );

      final IndexReader reader = DirectoryReader.open( location.getSearchDirectory() );
      try {
         final IndexSearcher searcher = new IndexSearcher( reader );
         // Both documents hit on body; the boosted one must come first with about twice the score.
         final ScoreDoc[] hits = searcher.search( new TermQuery( new Term( "body", "plot" ) ), 2 ).scoreDocs;
         assertEquals( "boosted", searcher.doc( hits[0].doc ).get( "id" ) );
         // Only the ratio of the scores is expected to follow the boost, so it is compared within
         // 0.01.
         assertEquals( 2f, hits[0].score / hits[1].score, 0.01f );
      } finally {
         reader.close();
      }
   }

   @Test
   public void appendsWithoutOverwriteAndReplacesByDefault() throws IOException {
      final IndexLocation location = new FolderIndexLocation( fFolder.getRoot() );
      // The last argument, false, makes this indexer add to what the folder holds; the
      // two-argument constructor is expected to replace it.
      final LuceneIndexer appender =
            new LuceneIndexer( location, SearchLanguage.ENGLISH, LuceneIndexer.getDefaultIndexAnalyzer( SearchLanguage.ENGLISH ), false );
      index( appender, document( "1", "one", "one" ) );
      index( appender, document( "2", "two", "two" ) );
      // Two runs of the appending indexer leave both documents.
      assertEquals( 2, numDocs( location ) );

      index( new LuceneIndexer( location, SearchLanguage.ENGLISH ), document( "3", "three", "three" ) );
      // The default indexer replaced the folder's contents, leaving only document 3.
      assertEquals( 1, numDocs( location ) );
   }

   @Test
   public void locationSearcherOpensAgainAfterItIsClosed() throws IOException {
      final IndexLocation location = new FolderIndexLocation( fFolder.getRoot() );
      index( new LuceneIndexer( location, SearchLanguage.ENGLISH ), document( "1", "one", "one" ) );
      // Opening the searcher and then closing it through the location checks that the next
      // getSearcher builds a new one over the rewritten index.
      location.getSearcher();
      location.closeIndex();
      index( new LuceneIndexer( location, SearchLanguage.ENGLISH ), document( "2", "two", "two" ), document( "3", "three", "three" ) );
      // The rewritten index holds only documents 2 and 3, so "two" in body gives one hit; a
      // searcher still over the first index, which held only document 1, would find none.
      assertEquals( 1, location.getSearcher().getSearcher().search( new TermQuery( new Term( "body", "two" ) ), 5 ).totalHits );
   }

   /**
    * Opens and closes its own reader, so the count reflects what the folder holds at that moment.
    */
   private static int numDocs( final IndexLocation location ) throws IOException {
      final IndexReader reader = DirectoryReader.open( location.getSearchDirectory() );
      try {
         return reader.numDocs();
      } finally {
         reader.close();
      }
   }
}
