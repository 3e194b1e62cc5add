/*
 * Completes typed search text from the terms of one field of a Lucene index. A lone word is
 * completed from the field's terms that start with it, ranked by how many documents hold each
 * term. Text that ends with a word after earlier words gets completions of the last word that
 * appear in at least one document together with every earlier word, ranked by the number of such
 * documents. Document sets are intersected by stepping DocsEnum cursors forward in step. Because a
 * cursor never moves back, the cursors are rebuilt for each candidate.
 */
package com.mathworks.search.lucene;

import com.mathworks.search.SearchField;
import com.mathworks.search.SearchSuggestions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.index.DocsEnum;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.util.BytesRef;

public class SuggestionProvider {

   /**
    * Group 1 is everything up to and including the whitespace before the last word, and group 2 is
    * that last word, with trailing whitespace allowed. For "fast fou", the groups are "fast " and
    * "fou". A single word such as "fou" has no whitespace before it, so it does not match.
    */
   private static final Pattern FIND_LAST_WORD_PATTERN = Pattern.compile( "^(.*\\s+)(\\w+)\\s*$" );

   private IndexReader fReader;
   private SearchField fField;

   public SuggestionProvider( final IndexReader reader, final SearchField field ) {
      fReader = reader;
      fField = field;
   }

   private IndexReader getIndexReader()  {
      return fReader;
   }

   /**
    * An IOException from the index gives empty suggestions rather than an exception.
    */
   public SearchSuggestions getSuggestions( final String searchText, final int maxSuggestions ) {
      try {
         final Matcher m = FIND_LAST_WORD_PATTERN.matcher( searchText );
         if ( m.find() ) {
            final String fullWords = m.group( 1 );
            final String partialWord = m.group( 2 );
            return getSuggestionsForLastWord( fullWords, partialWord, maxSuggestions );
         } else {
            // The whole text is the prefix. getSuggestedTerms trims it.
            return getSuggestionsForSingleWord( searchText, maxSuggestions );
         }
      } catch ( IOException e ) {
         return SearchSuggestions.emptySuggestions();
      }
   }

   private SearchSuggestions getSuggestionsForSingleWord( final String prefix, final int maxSuggestions )
         throws IOException {
      final SuggestionsMap<Term> suggestedTerms = getSuggestedTerms( prefix, maxSuggestions );
      final Collection<String> suggestedStrings = new ArrayList<String>();
      for ( final Term term : suggestedTerms.values() ) {
         suggestedStrings.add( term.text() );
      }
      return new SearchSuggestions( suggestedStrings, suggestedTerms.getTotalFound() );
   }

   private SearchSuggestions getSuggestionsForLastWord( final String fullWords,
                                                        final String partialWord,
                                                        final int maxSuggestions )
         throws IOException {

      final String[] splitFullWords = fullWords.split( "\\s+" );
      final Set<String> fullWordSet = new HashSet<String>();
      fullWordSet.addAll( Arrays.asList( splitFullWords ) );
      Collection<DocsEnum> fullWordTermDocs = getFullWordTermDocs( splitFullWords );
      // Null means a full word is in no document, so no phrase can match every word.
      if( fullWordTermDocs == null ) {
         return SearchSuggestions.emptySuggestions();
      }
      // Every completion is fetched uncapped, because the ranking here comes from co-occurrence
      // counts rather than term frequency. The cap is applied only to the map below.
      final SuggestionsMap<Term> partialWordTerms = getSuggestedTerms( partialWord, Integer.MAX_VALUE );
      final SuggestionsMap<String> suggestions =
            new SuggestionsMap<String>( maxSuggestions );
      for ( final Term t : partialWordTerms.values() ) {
         if ( fullWordSet.contains( t.text() ) ) {
            // All full words by definition already match.
            continue;
         }
         final int intersection =
               intersectTermDocs( fullWordTermDocs, termDocs( t ) );
         if ( intersection > 0 ) {
            // fullWords keeps the typed spacing, so "fast " plus the term "fourier" gives "fast
            // fourier".
            final String suggestionString = fullWords + t.text();
            suggestions.add(
                  new Suggestion( suggestionString, intersection ),
                  suggestionString );
         }
         // We need fresh DocsEnums in fullWordTermDocs for the next iteration.
         fullWordTermDocs = getFullWordTermDocs( splitFullWords );
      }
      // The total counts every completion with a nonzero intersection, even those dropped by the
      // cap.
      return new SearchSuggestions( suggestions.values(), suggestions.getTotalFound() );
   }

   /**
    * A fresh cursor for every full word, or null when one of them is in no document.
    */
   private Collection<DocsEnum> getFullWordTermDocs( final String[] fullWords ) throws IOException {
      final Collection<DocsEnum> fullWordTermDocs = new ArrayList<DocsEnum>();
      final IndexReader reader = getIndexReader();
      for ( final String fullWord : fullWords ) {
         final Term fullWordTerm = new Term( fField.getFieldName(), fullWord );
         // One absent word makes the whole intersection empty, so the lookup stops at once.
         if ( reader.docFreq( fullWordTerm ) == 0 ) {
            return null;
         }
         fullWordTermDocs.add( termDocs( fullWordTerm ) );
      }
      return fullWordTermDocs;
   }

   /**
    * The live documents of the whole index that hold the term, or null when none does.
    */
   private DocsEnum termDocs( final Term term ) throws IOException {
      final IndexReader reader = getIndexReader();
      // Passing the live docs makes the cursor skip deleted documents.
      return MultiFields.getTermDocsEnum( reader, MultiFields.getLiveDocs( reader ), term.field(), term.bytes() );
   }

   /**
    * The enumeration of the field's terms starts at the first term not before the prefix.
    * Collection stops at the first term whose text lacks the prefix, or at the end. An empty
    * prefix accepts every term of the field.
    */
   private SuggestionsMap<Term> getSuggestedTerms( final String prefix, final int maxSuggestions )
         throws IOException {
      // Trimming makes "fou " and "fou" the same prefix.
      final String realPrefix = prefix.trim();
      final SuggestionsMap<Term> suggestionTerms = new SuggestionsMap<Term>( maxSuggestions );
      final Terms fieldTerms = MultiFields.getTerms( getIndexReader(), fField.getFieldName() );
      if ( fieldTerms == null ) {
         // No document holds this field.
         return suggestionTerms;
      }
      final TermsEnum terms = fieldTerms.iterator( null );
      // seekCeil stops on the first term not less than the prefix, and END means none exists. For
      // the terms "apple", "four", "fourier" and "frog" with the prefix "fou", the loop collects
      // "four" and "fourier", then stops at "frog".
      final boolean atEnd = terms.seekCeil( new BytesRef( realPrefix ) ) == TermsEnum.SeekStatus.END;

      for ( Term currentTerm = getTerm( atEnd ? null : terms.term() ); shouldAcceptTerm( currentTerm, realPrefix ); currentTerm = getTerm( terms.next() ) ) {
         final Suggestion suggestion = new Suggestion( currentTerm.text(),
                                                       getIndexReader().docFreq( currentTerm ) );
         suggestionTerms.add( suggestion, currentTerm );
      }
      return suggestionTerms;
   }

   private static boolean shouldAcceptTerm( final Term term, final String realPrefix ) {
      return term != null && term.text().startsWith( realPrefix );
   }

   private Term getTerm( final BytesRef text ) {
      // The enumeration may reuse the BytesRef it returns, so each Term takes its own copy.
      return text == null ? null : new Term( fField.getFieldName(), BytesRef.deepCopyOf( text ) );
   }

   /**
    * Counts the documents that every cursor holds. Each round resumes one past the last common
    * document.
    */
   private static int intersectTermDocs( final Collection<DocsEnum> fullWordDocs,
                                         final DocsEnum partialWordDocs )
         throws IOException {
      // Copies, so the caller's collection isn't changed.
      final List<DocsEnum> td = new ArrayList<DocsEnum>( fullWordDocs );
      td.add( partialWordDocs );
      int intersect = 0;
      for ( int nextDoc = getNextCommonTermDoc( td, 0 ); nextDoc > -1;
            nextDoc = getNextCommonTermDoc( td, nextDoc + 1 ) ) {
         intersect++;
      }
      return intersect;
   }

   private static int getNextCommonTermDoc( final Iterable<DocsEnum> td, final int startFrom ) throws IOException {
      // Worked case: the cursors hold {2,5,9} and {5,9}. Starting from 0, the first call moves
      // them to 2 and 5, so the candidate is 5. The first cursor then advances to 5 and 5 is
      // returned. The call from 6 moves both to 9 and returns 9. The call from 10 runs both out
      // and returns -1.
      int candidateDoc = getInitialMatchCandidate( td, startFrom );
      boolean allMatch = false;
      while ( !allMatch ) {
         allMatch = true;
         final Iterator<DocsEnum> iterator = td.iterator();
         while ( iterator.hasNext() && allMatch ) {
            final DocsEnum t = iterator.next();
            final int doc = t.docID();
            if ( doc < candidateDoc ) {
               if ( t.advance( candidateDoc ) != DocIdSetIterator.NO_MORE_DOCS ) {
                  final int newCandidate = t.docID();
                  // A cursor that lands past the candidate makes its document the new candidate.
                  // The inner loop then stops and every cursor is checked again against it.
                  allMatch = newCandidate == candidateDoc;
                  candidateDoc = newCandidate;
               } else {
                  // no more matches for this one
                  return -1;

               }
            }
         }
      }
      // All cursors ran out together, on the previous match.
      return candidateDoc == DocIdSetIterator.NO_MORE_DOCS ? -1 : candidateDoc;
   }

   /**
    * Moves every cursor one step forward, so the cursors sitting on the previous match all move
    * past it. The start is the largest current document number; a cursor that runs out stands at
    * NO_MORE_DOCS.
    */
   private static int getInitialMatchCandidate( final Iterable<DocsEnum> td, final int startFrom ) throws IOException {
      int candidateDoc = startFrom;
      for ( final DocsEnum t : td ) {
         t.nextDoc();
         final int potentialCandidate = t.docID();
         if ( potentialCandidate > candidateDoc ) {
            candidateDoc = potentialCandidate;
         }
      }
      return candidateDoc;
   }

   /**
    * Keeps the best maxSize entries in Suggestion order, while counting every add. With a maxSize
    * of 0, each entry is dropped at once, but the total still grows.
    */
   private static class SuggestionsMap<E> {
      private final int iMaxSize;
      private final SortedMap<Suggestion,E> iMap;
      private int iTotalFound = 0;

      private SuggestionsMap( final int maxSize ) {
         iMap = new TreeMap<Suggestion, E>();
         iMaxSize = maxSize;
      }

      private void add( final Suggestion s, final E value){
         iTotalFound++;
         iMap.put( s, value );

         // lastKey is the lowest-ranked entry. With a cap of 2 and counts of 5, 3 and 7 added, the
         // map keeps 7 and 5, and the total is 3.
         if( iMap.size() > iMaxSize ) {
            iMap.remove( iMap.lastKey() );
         }
      }

      private Collection<E> values() {
         return iMap.values();
      }

      private int getTotalFound() {
         return iTotalFound;
      }
   }

   /**
    * Sorts by document count, highest first, then by text. Equality and hashing use the text
    * alone.
    */
   private static class Suggestion implements Comparable<Suggestion> {
      private final String iText;
      private final int iNumDocs;

      private Suggestion( final String text, final int numDocs ) {
         iText = text;
         iNumDocs = numDocs;
      }

      private String getText() {
         return iText;
      }

      private int getNumDocs() {
         return iNumDocs;
      }

      @Override
      public int compareTo( final Suggestion o) {
         if( getNumDocs() == o.getNumDocs() ) {
            return getText().compareTo( o.getText() );
         } else {
            // A higher count sorts first, so 7 comes before 3.
            return getNumDocs() < o.getNumDocs() ? 1 : -1;
         }
      }

      @Override
      public boolean equals( final Object obj ) {
         return obj instanceof Suggestion && iText.equals( ( ( Suggestion ) obj ).iText );
      }

      @Override
      public int hashCode() {
         return iText.hashCode();
      }
   }
}
