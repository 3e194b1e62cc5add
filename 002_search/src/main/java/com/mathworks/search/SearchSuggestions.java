package com.mathworks.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The result of a search suggestion query.  This class
 * has a collection of suggestions and the total number that could be found
 * matching a given query.  The total number found may be larger than the
 * number of suggestions returned.
 *
 * @param <T> the type of each suggestion, such as a String or a highlighted text.
 */
public class SearchSuggestions<T> {

   private final List<T> fSuggestions;
   private final int fTotalFound;

   /**
    * Creates a SearchSuggestions record.
    *
    * @param suggestions   The list of search suggestions.  This should not be null (if there are
    * no suggestions, fill it anyway with an empty list).
    * @param totalFound  The total number of suggestions matching the query. This wil be greater
    * than or equal to the number of search suggestions that were returned.
    */
   public SearchSuggestions( final Collection<? extends T> suggestions, final int totalFound ) {
      // Copies the collection, so later changes by the caller are not seen here. A null collection
      // throws NullPointerException.
      fSuggestions = new ArrayList<T>( suggestions );
      // Not checked against the list size. Callers in this package pass the number of candidates
      // counted before trimming to the maximum.
      fTotalFound = totalFound;
   }

   public static <T> SearchSuggestions<T> emptySuggestions() {
      // An empty list and a total of 0 are what callers get when a lookup fails or nothing can
      // match.
      Collection<T> suggestions = Collections.emptyList();
      return new SearchSuggestions<T>( suggestions, 0 );
   }

   /**
    *
    * @return an unmodifiable List of search suggestions for the query text.  This list will not be null.
    */
   public List<T> getSuggestions() {
      // This is a read-only view; each call wraps the same list.
      return Collections.unmodifiableList( fSuggestions );
   }

   public int getTotal() {
      return fTotalFound;
   }
}
