package com.mathworks.search.lucene;

import com.mathworks.search.SearchField;
import com.mathworks.search.SearchHighlight;
import com.mathworks.search.SearchSuggestions;
import com.mathworks.search.TextHighlighter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.index.AtomicReader;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.DocsEnum;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.util.BytesRef;

/**
 *  Generate and provide suggestions for typed search data
 *  
 *  This code will provide suggestions for words by providing a lexicographical look up.
 *  However, if it detects more than one word has been typed in, it will use a different lookup
 *  
 *  The lookup suggests the next word by analyzing the previously typed in search phrase
 *  - e.g. when 'corpor' is typed in, the suggestions will be are corporation, corporate
 *  - e.g. when 'plumbers water corp' is typed in, the suggestions will be are plumbers water corporation, plumbers water
 *       corporate etc
 *       
 *  Improvement ideas for all searches
 *  1. Implement type ahead correction for user errors - e.g. if user types in 'orpor', reply with 
 *     'Did you mean corpor...'
 */
public class SuggestionProvider {
    
    private IndexReader fReader;
    private SearchField fField;
    /**
     * Group 1 keeps everything up to and including the whitespace before the last word; group 2 is
     * that word. Example: "plumbers water corp" gives "plumbers water " and "corp". Input with no
     * whitespace before its last word does not match.
     */
    private static final Pattern FIND_LAST_WORD_PATTERN = Pattern.compile("^(.*\\s+)(\\w+)\\s*$");
    
    public SuggestionProvider(IndexReader reader, SearchField field) {
        this.fReader = reader;
        this.fField = field;
    }
    
    private IndexReader getIndexReader() {
        return fReader;
    }
    
    /**
     * Use the search string to provide suggestions
     */
    public SearchSuggestions getSuggestions(String searchText, int maxSuggestions) {
        try {
            Matcher m = FIND_LAST_WORD_PATTERN.matcher(searchText);
            if (m.find()) {
                String fullWords = m.group(1);
                String partialWord = m.group(2);
                return getSuggestionsForLastWord(fullWords, partialWord, maxSuggestions);
            } else {
                return getSuggestionsForSingleWord(searchText, maxSuggestions);
            }
        } catch (IOException e) {
            // Any index read failure yields an empty suggestion set instead of an exception.
            return SearchSuggestions.emptySuggestions();
        }
    }

    private SearchSuggestions getSuggestionsForSingleWord(String prefix, int maxSuggestions) throws IOException {
        TextHighlighter highlighter = new TextHighlighter(TextHighlighter.HighlightRule.PREFIX, prefix);
        SuggestionsMap<Term> suggestedTerms = getSuggestedTerms(prefix, maxSuggestions);
        Collection<SearchHighlight> suggestedStrings = new ArrayList<SearchHighlight>();
        for (Term term :  suggestedTerms.values()) {
            suggestedStrings.add(highlighter.addHighlightsToString(term.text()));
        }
        return new SearchSuggestions(suggestedStrings, suggestedTerms.getTotalFound());
    }

    private SearchSuggestions getSuggestionsForLastWord(String fullWords, String partialWord, int maxSuggestions) throws IOException {
        String[] splitFullWords = fullWords.split("\\s+");
        Set<String> fullWordSet = new HashSet<String>();
        fullWordSet.addAll(Arrays.asList(splitFullWords));
        SuggestionsMap<SearchHighlight> suggestions = new SuggestionsMap<SearchHighlight>(maxSuggestions);
        // Each phrase's documents so far, summed over the segments it was found in.
        Map<String, Integer> phraseCounts = new HashMap<String, Integer>();
        // Keep every completion of the partial word. The maxSuggestions cap applies only to the
        // combined phrases.
        SuggestionsMap<Term> partialWordTerms = getSuggestedTerms(partialWord, Integer.MAX_VALUE);
        List<AtomicReaderContext> readerContexts = getIndexReader().leaves();
        for (AtomicReaderContext readerContext : readerContexts) {
            AtomicReader atomicReader = readerContext.reader();
            Collection<DocsEnum> fullWordDocsEnum = getFullWordDocsEnum(atomicReader, splitFullWords);
            // Null means some typed word never occurs in this segment, so no document here can
            // match.
            if (fullWordDocsEnum == null) {
                // subset of full words isn't present in this segment
                continue;
            }
            Collection<String> highlightKeywords = new ArrayList<String>(fullWordSet);
            highlightKeywords.add(partialWord);
            TextHighlighter highlighter = new TextHighlighter(TextHighlighter.HighlightRule.PREFIX, highlightKeywords);
            combineSuggestions(fullWords, splitFullWords, fullWordSet, suggestions, phraseCounts, partialWordTerms, atomicReader, fullWordDocsEnum, highlighter);
        }
        
        if (suggestions.values().isEmpty()) {
            return SearchSuggestions.emptySuggestions(); 
        }
        
        return new SearchSuggestions(suggestions.values(), suggestions.getTotalFound());
    }

    private void combineSuggestions(String fullWords, String[] splitFullWords, Set<String> fullWordSet, SuggestionsMap<SearchHighlight> suggestions, Map<String, Integer> phraseCounts, SuggestionsMap<Term> partialWordTerms, AtomicReader atomicReader, Collection<DocsEnum> fullWordDocsEnum, TextHighlighter highlighter) throws IOException {
        for (Term t : partialWordTerms.values())  {
            // assume that you can combine the tokens minus the last one if one exists
            if (fullWordSet.contains(t.text())) {
                continue;
            }
            DocsEnum partialDocsEnum = atomicReader.termDocsEnum(t);
            if (partialDocsEnum == null) {
                continue;
            }
            int intersection = intersectDocsEnum(fullWordDocsEnum, partialDocsEnum);
            if (intersection > 0) {
                // fullWords ends with the typed whitespace, so the completed word follows it
                // directly.
                String suggestionString = fullWords + t.text();
                // A phrase found in an earlier segment too replaces its entry from there, and
                // counts the documents of both.
                Integer earlierCount = phraseCounts.get(suggestionString);
                if (earlierCount != null) {
                    suggestions.remove(new Suggestion(suggestionString, earlierCount));
                    intersection += earlierCount;
                }
                phraseCounts.put(suggestionString, intersection);
                suggestions.add(new Suggestion(suggestionString, intersection), highlighter.addHighlightsToString(suggestionString));
            }
            // reset the enum
            fullWordDocsEnum = getFullWordDocsEnum(atomicReader, splitFullWords);
        }
    }

    /**
     * A fresh enum for every full word, or null when one of them is not in this segment.
     */
    private Collection<DocsEnum> getFullWordDocsEnum(AtomicReader reader, String[] fullWords) throws IOException {
        Collection<DocsEnum> fullWordDocsEnum = new ArrayList<DocsEnum>();
        for (String fullWord : fullWords) {
            Term fullWordTerm = new Term(fField.getFieldName(), fullWord);
            if (reader.docFreq(fullWordTerm) == 0) {
                return null;
            }
            fullWordDocsEnum.add(reader.termDocsEnum(fullWordTerm));
        }
        return fullWordDocsEnum;
    }

    private SuggestionsMap<Term> getSuggestedTerms(String prefix,  int maxSuggestions) throws IOException {
        prefix = prefix.trim();
        SuggestionsMap<Term> suggestionTerms = new SuggestionsMap<Term>(maxSuggestions);
        String fieldName = fField.getFieldName();
        IndexReader indexReader = getIndexReader(); 
        List<AtomicReaderContext> readerContexts = indexReader.leaves();
        for (AtomicReaderContext readerContext : readerContexts) {
            Terms terms = readerContext.reader().terms(fieldName);
            if (terms == null) {
                // no document of this segment holds the field
                continue;
            }
            TermsEnum termsEnum = terms.iterator(null);
        
            boolean isMatching = false;
            BytesRef currentTerm;
            // Terms come out in sorted byte order, so prefix matches form one contiguous run. Stop
            // once the run has been passed.
            while( (currentTerm = termsEnum.next()) != null ) {
                if (shouldAcceptTerm(currentTerm, prefix)) {
                    isMatching = true;
                    Term term = new Term(fieldName,currentTerm.utf8ToString());
                    // The count comes from the whole index, not this segment. A term found again
                    // in a later segment builds an equal key and replaces the earlier entry, but
                    // it still adds to the total found.
                    Suggestion suggestion = new Suggestion(currentTerm.utf8ToString(), indexReader.docFreq(term));
                    suggestionTerms.add(suggestion, term);
                } else if (isMatching) {
                    // iterate only over matching terms
                    break;
                }
            }
        }
        return suggestionTerms;
    }

    private static boolean shouldAcceptTerm(BytesRef term, String prefix) {
        return term != null && term.utf8ToString().startsWith(prefix);
    }
    
    
    /**
     * See how much two DocsEnum's intersect
     */
    private static int intersectDocsEnum(Collection<DocsEnum> fullWordDocs, DocsEnum partialWordDocs) throws IOException {
        List<DocsEnum> td = new ArrayList<DocsEnum>(fullWordDocs);
        td.add(partialWordDocs);
        int intersect = 0;
        int nextDoc = getNextCommonTermDoc(td, 0);
        while (nextDoc > -1) {
            intersect++;
            // Passing nextDoc + 1 forces every enum past the document just counted.
            nextDoc = getNextCommonTermDoc(td, nextDoc + 1);
        }
        return intersect;
    }

    /**
     * Finds the next document at or after startFrom that every enum contains. The candidate is
     * never below any enum's current doc. An enum behind it advances; landing past it raises the
     * candidate and starts a new pass. Returns -1 as soon as any enum runs out.
     */
    private static int getNextCommonTermDoc(Iterable<DocsEnum> td, int startFrom) throws IOException {
        int candidateDoc = getInitialMatchCandidate(td, startFrom);
        boolean allMatch = false;
        while (!allMatch) {
            allMatch = true;
            for (DocsEnum t : td) {
                if (!allMatch) {
                    break;
                }
                int doc = t.docID();
                if (doc < candidateDoc) {
                    // advance needs a target beyond the current doc, which doc < candidateDoc
                    // guarantees.
                    if (t.advance(candidateDoc) != DocIdSetIterator.NO_MORE_DOCS) {
                        int newCandidate = t.docID();
                        allMatch = newCandidate == candidateDoc;
                        candidateDoc = newCandidate;
                    } else {
                        return -1;
                    }
                }
            }
        }
        return candidateDoc;
    }

    /**
     * Unpositioned enums report -1, so the first candidate is startFrom or the furthest enum
     * position.
     */
    private static int getInitialMatchCandidate(Iterable<DocsEnum> td, int startFrom)
            throws IOException {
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
     * Suggestions which are sorted in order of frequency in the document. Only the maximum number of
     * elements are stored, the rest are thrown away. Remember that the getTotalFound is updated for
     * elements that might be thrown away. 
     */
    private static class SuggestionsMap<E> {
        
        private final int iMaxSize;
        private final SortedMap<Suggestion,E> iMap;
        private int iTotalFound = 0;

        private SuggestionsMap(int maxSize) {
            iMap = new TreeMap<Suggestion, E>();
            iMaxSize = maxSize;
        }

        /**
         * The total counts every add, including evicted and replaced entries. The last key is the
         * least frequent one, so overflow drops the weakest suggestion. A max size of 0 keeps
         * nothing.
         */
        private void add(Suggestion s, E value) {
            iTotalFound++;
            iMap.put(s,value);
            if (iMap.size() > iMaxSize) {
                iMap.remove(iMap.lastKey());
            }
        }

        private void remove(Suggestion s) {
            iMap.remove(s);
        }

        private Collection<E> values() {
            return iMap.values();
        }

        private int getTotalFound() {
            return iTotalFound;
        }
    }

    private static class Suggestion implements Comparable<Suggestion> {
        
        private final String iText;
        private final int iNumDocs;
        
        private Suggestion(String text, int numDocs) {
            this.iText = text;
            this.iNumDocs = numDocs;
        }

        private String getText() {
            return iText;
        }

        private int getNumDocs() {
            return iNumDocs;
        }
        
        /**
         * Higher document counts sort first, and ties sort by text. Example: (corporation, 5)
         * comes before (corporate, 3), and at equal counts "corp" comes before "corpse".
         */
        @Override
        public int compareTo(Suggestion o) {
            if (getNumDocs() == o.getNumDocs()) {
                return getText().compareTo(o.getText());
            }
            return getNumDocs() < o.getNumDocs() ? 1 : -1;
        }

        /**
         * TreeMap keys are matched through compareTo, not equals, so the same text with different
         * counts gives separate keys.
         */
        @Override
        public boolean equals(Object obj) {
            return (obj instanceof Suggestion && iText.equals(((Suggestion)obj).iText));
        }

        @Override
        public int hashCode() {
            return iText.hashCode();
        }
    }
}
