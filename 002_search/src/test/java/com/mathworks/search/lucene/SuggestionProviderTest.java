/*
 * Builds a six-document index of titles before each test and asks a SuggestionProvider over that
 * reader for completions of typed text. A single partial word is completed from the field's terms.
 * With full words before the partial one, completions are drawn from the documents holding all
 * those words and ranked by how many documents hold each completion.
 */
package com.mathworks.search.lucene;

import com.mathworks.search.SearchLanguage;
import com.mathworks.search.SearchSuggestions;

import java.io.IOException;
import java.util.Arrays;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.mathworks.search.lucene.LuceneIndexerTest.document;
import static org.junit.Assert.assertEquals;

public class SuggestionProviderTest {

   @Rule
   public TemporaryFolder fFolder = new TemporaryFolder();

   private IndexReader fReader;
   private SuggestionProvider fProvider;

   @Before
   public void indexTitles() throws IOException {
      final IndexLocation location = new FolderIndexLocation( fFolder.getRoot() );
      LuceneIndexerTest.index( new LuceneIndexer( location, SearchLanguage.ENGLISH ),
                               document( "1", "plot line", "" ), document( "2", "plot lid", "" ),
                               document( "3", "plot lid", "" ), document( "4", "place line", "" ),
                               document( "5", "plan", "" ), document( "6", "plot lines", "" ) );
      fReader = DirectoryReader.open( location.getSearchDirectory() );
      // The provider reads fReader, which stays open until closeReader runs after each test.
      fProvider = new SuggestionProvider( fReader, TestField.TITLE );
   }

   @After
   public void closeReader() throws IOException {
      fReader.close();
   }

   @Test
   public void prefixGivesMostFrequentTermsFirst() {
      // Terms starting with "pl" are plot (4 documents), place (1) and plan (1). A limit of 2
      // keeps plot and place, while the total still counts all three.
      final SearchSuggestions suggestions = fProvider.getSuggestions( "pl", 2 );
      assertEquals( Arrays.asList( "plot", "place" ), suggestions.getSuggestions() );
      assertEquals( 3, suggestions.getTotal() );
   }

   @Test
   public void phraseCompletionsAreRankedByTheDocumentsHoldingAllTheirWords() {
      final SearchSuggestions suggestions = fProvider.getSuggestions( "plot li", 5 );
      // "plot" stands in documents 1, 2, 3 and 6. Among them "lid" is in two and "line" and
      // "lines" in one each, so "plot lid" leads.
      assertEquals( Arrays.asList( "plot lid", "plot line", "plot lines" ), suggestions.getSuggestions() );
      assertEquals( 3, suggestions.getTotal() );
      // "plan" and "place" each stand in one document, never the same one.
      assertEquals( 0, fProvider.getSuggestions( "plan place l", 5 ).getTotal() );
      // Whitespace before a single word leaves no full word to intersect with.
      assertEquals( Arrays.asList( " lid", " line", " lines" ), fProvider.getSuggestions( " li", 5 ).getSuggestions() );
   }

   @Test
   public void fullWordThatNoDocumentHoldsGivesNoSuggestions() {
      // No document holds "zebra", so no document is left in which to complete "li", and both the
      // list and the total are empty.
      final SearchSuggestions suggestions = fProvider.getSuggestions( "zebra li", 5 );
      assertEquals( 0, suggestions.getSuggestions().size() );
      assertEquals( 0, suggestions.getTotal() );
   }
}
