/*
 * Runs text through the search analyzer that MWAnalyzer gives for a language and lists the tokens.
 * The test shows the bigram split used for Japanese and, for other text, a split into letters and
 * digits with lower-casing.
 */
package com.mathworks.search.lucene;

import com.mathworks.search.SearchLanguage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MWAnalyzerTest {

   static List<String> tokens( final SearchLanguage language, final String text ) throws IOException {
      final List<String> tokens = new ArrayList<String>();
      final TokenStream stream = new MWAnalyzer( language ).getSearchAnalyzer().tokenStream( "title", text );
      final CharTermAttribute term = stream.addAttribute( CharTermAttribute.class );
      // Lucene's token stream contract needs reset before the first incrementToken, and end then
      // close after the last.
      stream.reset();
      while ( stream.incrementToken() ) {
         tokens.add( term.toString() );
      }
      stream.end();
      stream.close();
      return tokens;
   }

   @Test
   public void splitsJapaneseIntoBigramsAndOtherTextIntoLettersAndDigits() throws IOException {
      assertEquals( Arrays.asList( "東京", "京都" ), tokens( SearchLanguage.JAPANESE, "東京都" ) );
      // '+', spaces and parentheses separate tokens, digits and '_' stay inside them, and letters
      // are lower-cased, so "X2" becomes "x2".
      assertEquals( Arrays.asList( "x2", "y_1", "z" ), tokens( SearchLanguage.ENGLISH, "X2+y_1 (z)" ) );
   }
}
