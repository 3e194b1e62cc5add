/*
 * Picks one Lucene analyzer per search language and hands the same instance out for both indexing
 * and searching, so query text is split the way indexed text was. Japanese and Simplified Chinese
 * use the CJK analyzer, while every other language splits text into runs of letters, digits and
 * underscores, then lowercases each run.
 */
package com.mathworks.search.lucene;

import com.mathworks.search.SearchLanguage;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.cjk.CJKAnalyzer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.util.CharTokenizer;

public class MWAnalyzer {

   private final Analyzer fAnalyzer;

   public MWAnalyzer( final SearchLanguage language ) {
      switch ( language ) {
         case JAPANESE:
         case SIMPLIFIED_CHINESE: {
            fAnalyzer = new CJKAnalyzer( LuceneVersion.CURRENT_VERSION );
            break;
         }
         default: {
            fAnalyzer = new HelpAnalyzer();
            break;
         }
      }
   }

   public Analyzer getIndexAnalyzer() {
      return fAnalyzer;
   }

   public Analyzer getSearchAnalyzer() {
      return fAnalyzer;
   }

   private static class LetterDigitTokenizer extends CharTokenizer {

      private LetterDigitTokenizer( final Reader reader ) {
         super( LuceneVersion.CURRENT_VERSION, reader );
      }

      @Override
      protected boolean isTokenChar( final int c ) {
         // Any other character ends a token, so "Foo-Bar2" becomes "foo" and "bar2" once the
         // lowercase filter has run.
         return Character.isLetter( c ) || Character.isDigit( c ) || c == '_';
      }

   }

   private static class HelpAnalyzer extends Analyzer {

      @Override
      protected TokenStreamComponents createComponents(final String fieldName, final Reader reader) {
         final LetterDigitTokenizer tokenizer = new LetterDigitTokenizer(reader);
         return new TokenStreamComponents(tokenizer, new LowerCaseFilter(LuceneVersion.CURRENT_VERSION, tokenizer));
      }
   }
}
