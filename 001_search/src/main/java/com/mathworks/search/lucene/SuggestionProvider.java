package com.mathworks.search.lucene;

import com.mathworks.search.SearchField;
import com.mathworks.search.SearchHighlight;
import com.mathworks.search.SearchSuggestions;
import com.mathworks.search.TextHighlighter;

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
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.util.BytesRef;

/**
 * Contains logic to help generate suggestions for a search page.
 */
public class SuggestionProvider
{
    /**
     * Group 1 is everything through the whitespace before the last word, and group 2 is that word:
     * for "fast fou" they are "fast " and "fou". Text with no whitespace before its last word
     * doesn't match.
     */
    private static final Pattern FIND_LAST_WORD_PATTERN = Pattern.compile("^(.*\\s+)(\\w+)\\s*$");

    private IndexReader fReader;    // Reader used to retrieve suggestions
    private SearchField fField;

    public SuggestionProvider(IndexReader reader, SearchField field)
    {
        fReader = reader;
        fField = field;
    }

    private IndexReader getIndexReader()
    {
        return fReader;
    }

    /**
     *
     * @param searchText - The raw text entered into the search box.
     * @param maxSuggestions - The maximum number of suggestions we're interested in.
     * @return A SearchSuggestions object that contains the most popular suggestions for the given
     * search text.
     */
    public SearchSuggestions getSuggestions(String searchText, int maxSuggestions)
    {
        try {
            Matcher m = FIND_LAST_WORD_PATTERN.matcher(searchText);

            if (m.find()) {
                String fullWords = m.group(1);
                String partialWord = m.group(2);

                return getSuggestionsForLastWord(fullWords, partialWord, maxSuggestions);
            }

            // A single word, or text whose last token holds non-word characters, is used whole as
            // a prefix.
            return getSuggestionsForSingleWord(searchText, maxSuggestions);
        }
        catch (IOException e) {
            // A failed index read yields empty suggestions instead of an exception.
            return SearchSuggestions.emptySuggestions();
        }
    }

    // Constructs a SearchSuggestions object from the most common terms beginning with the given prefix.
    private SearchSuggestions getSuggestionsForSingleWord(String prefix, int maxSuggestions) throws IOException
    {
        TextHighlighter highlighter = new TextHighlighter(TextHighlighter.HighlightRule.PREFIX, prefix);
        SuggestionsMap<Term> suggestedTerms = getSuggestedTerms(prefix, maxSuggestions);
        Collection<SearchHighlight> suggestedStrings = new ArrayList<SearchHighlight>();

        for (Term term : suggestedTerms.values()) {
            suggestedStrings.add(highlighter.addHighlightsToString(term.text()));
        }

        return new SearchSuggestions(suggestedStrings, suggestedTerms.getTotalFound());
    }

    // Constructs a SearchSuggestions object from the most common composition of the full words and
    // partial matches of the last word in the configured field of the Lucene index.
    private SearchSuggestions getSuggestionsForLastWord(String fullWords, String partialWord, int maxSuggestions)
      throws IOException
    {
        String[] splitFullWords = fullWords.split("\\s+");
        Set<String> fullWordSet = new HashSet<String>();
        fullWordSet.addAll(Arrays.asList(splitFullWords));

        Collection<DocsEnum> fullWordDocsEnum = getFullWordDocsEnum(splitFullWords);

        // If one of the full words doesn't occur in the index, there are no enums and no combined
        // suggestion can exist, so return empty suggestions.
        if (fullWordDocsEnum == null) {
            return SearchSuggestions.emptySuggestions();
        }

        // MAX_VALUE keeps every matching term, because the ranking depends on the combined count
        // computed below, not on each term's own frequency.
        SuggestionsMap<Term> partialWordTerms = getSuggestedTerms(partialWord, Integer.MAX_VALUE);
        SuggestionsMap<SearchHighlight> suggestions = new SuggestionsMap<SearchHighlight>(maxSuggestions);

        Collection<String> highlightKeywords = new ArrayList<String>(fullWordSet);
        highlightKeywords.add(partialWord);
        TextHighlighter highlighter = new TextHighlighter(TextHighlighter.HighlightRule.PREFIX, highlightKeywords);

        for (Term t : partialWordTerms.values()) {
            if (fullWordSet.contains(t.text())) {
                // Don't include a suggestion that repeats what the user has already typed in.
                continue;
            }

            int intersection = intersectDocsEnum(fullWordDocsEnum,
              getIndexReader().leaves().get(0).reader().termDocsEnum(t));

            if (intersection > 0) {
                // fullWords keeps its trailing whitespace, so appending the term gives the typed
                // phrase with its last word completed.
                String suggestionString = fullWords + t.text();
                suggestions.add(new Suggestion(suggestionString, intersection),
                  highlighter.addHighlightsToString(suggestionString));
            }

            // The intersection advanced the DocsEnums, so fetch fresh ones for the next term.
            fullWordDocsEnum = getFullWordDocsEnum(splitFullWords);
        }

        return new SearchSuggestions(suggestions.values(), suggestions.getTotalFound());
    }


    // Gives a fresh DocsEnum for each given word, or null if one of the words has no documents.
    private Collection<DocsEnum> getFullWordDocsEnum(String[] fullWords) throws IOException
    {
        Collection<DocsEnum> fullWordDocsEnum = new ArrayList<DocsEnum>();
        IndexReader reader = getIndexReader();

        for (String fullWord : fullWords) {
            Term fullWordTerm = new Term(fField.getFieldName(), fullWord);
            if (reader.docFreq(fullWordTerm) == 0) {
                return null;
            }
            fullWordDocsEnum.add(getIndexReader().leaves().get(0).reader().termDocsEnum(fullWordTerm));
        }

        return fullWordDocsEnum;
    }

    // Generates a map from terms in the Lucene index that begin with the given prefix. This method is used
    // by the other suggestion-generating methods to gather terms used to drive the final phrase suggestion lists.
    private SuggestionsMap<Term> getSuggestedTerms(String prefix, int maxSuggestions) throws IOException
    {
        // Surrounding whitespace would keep terms from matching the prefix.
        prefix = prefix.trim();
        SuggestionsMap<Term> suggestionTerms = new SuggestionsMap<Term>(maxSuggestions);

        String fieldName = fField.getFieldName();
        IndexReader indexReader = getIndexReader();
        Terms terms = indexReader.leaves().get(0).reader().terms(fieldName);
        if (terms == null) {
            // No document holds this field.
            return suggestionTerms;
        }
        TermsEnum termsEnum = terms.iterator(null);
        BytesRef currentTerm;
        boolean isMatching = false; // Set once a matching term is found; reading stops at the next non-matching term

        // Terms are enumerated in sorted order, so the matching terms form one run; stop reading
        // at the end of that run.
        while ((currentTerm = termsEnum.next()) != null) {
            // An empty prefix accepts every term in the field.
            if (shouldAcceptTerm(currentTerm, prefix)) {
                isMatching = true;
                Term term = new Term(fieldName, currentTerm.utf8ToString());
                // The popularity is the term's document frequency across the whole reader.
                Suggestion suggestion = new Suggestion(currentTerm.utf8ToString(), indexReader.docFreq(term));
                suggestionTerms.add(suggestion, term);
            }
            else if (isMatching) {
                break;
            }
        }

        return suggestionTerms;
    }

    // Terms come as BytesRef, so they are converted to a string to check the prefix.
    private static boolean shouldAcceptTerm(BytesRef term, String prefix)
    {
        return term != null && term.utf8ToString().startsWith(prefix);
    }


    // Counts the documents that contain every full word and the given partial-word term. This gives
    // a rough measure of the popularity of a multi-word search term.
    private static int intersectDocsEnum(Collection<DocsEnum> fullWordDocs, DocsEnum partialWordDocs) throws IOException
    {
        // Copy so the caller's collection isn't modified.
        List<DocsEnum> td = new ArrayList<DocsEnum>(fullWordDocs);
        td.add(partialWordDocs);
        int intersect = 0;

        // Documents are found in increasing order, and each search starts one past the last match,
        // so no document is counted twice.
        int nextDoc = getNextCommonTermDoc(td, 0);

        while (nextDoc > -1) {
            intersect++;
            nextDoc = getNextCommonTermDoc(td, nextDoc + 1);
        }

        return intersect;
    }

    // Finds the next document, at or after startFrom, that contains every term in td, or -1 if there is none.
    private static int getNextCommonTermDoc(Iterable<DocsEnum> td, int startFrom) throws IOException
    {
        // An enum that hasn't been stepped yet reports -1, so the first candidate is at least
        // startFrom.
        int candidateDoc = getInitialMatchCandidate(td, startFrom);

        boolean allMatch = false;
        while (!allMatch) {
            allMatch = true;

            // Advance each enum to the candidate; a mismatch starts a new pass with the new candidate.
            for (Iterator<DocsEnum> iterator = td.iterator(); iterator.hasNext() && allMatch;) {
                DocsEnum t = iterator.next();
                int doc = t.docID();

                // An enum already at the candidate keeps its place. Advancing only moves forward,
                // so candidateDoc never decreases.
                if (doc < candidateDoc) {
                    if (t.advance(candidateDoc) != DocIdSetIterator.NO_MORE_DOCS) {
                        int newCandidate = t.docID();

                        // If the enum lands past the candidate, that later document becomes the
                        // candidate and the next pass restarts from the first enum.
                        allMatch = (newCandidate == candidateDoc);
                        candidateDoc = newCandidate;
                    }
                    else {
                        // advance() returns NO_MORE_DOCS, so we're done
                        return -1;
                    }
                }
            }
        }

        return candidateDoc;
    }

    /**
     * Returns the largest current docID among the enums, or startFrom if that is larger. No common
     * document can come before it.
     */
    private static int getInitialMatchCandidate(Iterable<DocsEnum> td, int startFrom) throws IOException
    {
        int candidateDoc = startFrom;

        for (DocsEnum t : td) {
            int potentialCandidate = t.docID();

            if (potentialCandidate > candidateDoc) {
                candidateDoc = potentialCandidate;
            }
        }

        return candidateDoc;
    }

    /**
     * Helper data structure normally used to store the top N popular suggestions for a given
     * search query. Requires a TreeMap-like underlying implementation for its sorting;
     * currently just backed by a TreeMap and not very efficient.
     *
     * @param <E> The type of object that backs up the suggestion data, most likely just Terms.
     */
    private static class SuggestionsMap<E>
    {
        private final int iMaxSize;      // How many suggestions we're interested in keeping
        private final SortedMap<Suggestion, E> iMap;
        private int iTotalFound = 0;

        private SuggestionsMap(int maxSize)
        {
            iMap = new TreeMap<Suggestion, E>();
            iMaxSize = maxSize;
        }

        private void add(Suggestion s, E value)
        {
            // Every add is counted, including ones evicted below. With a maximum size of 2 and
            // counts 5, 3 and 8, the map keeps 8 and 5 and reports 3 found.
            iTotalFound++;

            iMap.put(s, value);

            if (iMap.size() > iMaxSize) {
                // Keys sort by descending document count, so the last key is the least popular
                // one. Dropping it keeps only the top iMaxSize entries.
                iMap.remove(iMap.lastKey());
            }
        }

        private Collection<E> values()
        {
            return iMap.values();
        }

        private int getTotalFound()
        {
            return iTotalFound;
        }
    }

    private static class Suggestion implements Comparable<Suggestion>
    {
        private final String iText;
        private final int iNumDocs;

        private Suggestion(String text, int numDocs)
        {
            iText = text;
            iNumDocs = numDocs;
        }

        private String getText()
        {
            return iText;
        }

        private int getNumDocs()
        {
            return iNumDocs;
        }

        public int compareTo(Suggestion o)
        {
            // Higher document counts sort first. Equal counts fall back to text order, so
            // different texts with the same count don't replace each other in the TreeMap.
            return (this.getNumDocs() == o.getNumDocs() ?
              (this.getText().compareTo(o.getText())) : (this.getNumDocs() < o.getNumDocs() ? 1 : -1));
        }

        public boolean equals(Object obj)
        {
            return obj instanceof Suggestion && iText.equals(((Suggestion) obj).iText);
        }

        public int hashCode()
        {
            return iText.hashCode();
        }
    }
}
