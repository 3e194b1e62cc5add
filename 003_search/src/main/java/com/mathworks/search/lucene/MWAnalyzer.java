package com.mathworks.search.lucene;

import com.mathworks.search.SearchLanguage;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.cjk.CJKAnalyzer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.util.CharTokenizer;

/**
 * Provides an analyzer for each language. Japanese and Simplified Chinese use the
 * CJKAnalyzer; all other languages use a language ignorant analyzer.
 */
public class MWAnalyzer {
    private final Analyzer fAnalyzer;

    public MWAnalyzer(SearchLanguage searchLanguage) {
        // A null language throws NullPointerException.
        switch (searchLanguage) {
        case SIMPLIFIED_CHINESE:
        case JAPANESE:
            {
                fAnalyzer = new CJKAnalyzer(LuceneVersion.CURRENT_VERSION);
                break;
            }
        default:
            {
                fAnalyzer = new HelpAnalyzer();
                break;
            }
        }
    }

    public Analyzer getIndexAnalyzer() {
        return fAnalyzer;
    }

    /**
     * Returns the same analyzer used for indexing, so query text is split and lowercased exactly
     * as indexed text was; otherwise terms would not match.
     */
    public Analyzer getSearchAnalyzer() {
        return fAnalyzer;
    }

    /**
     * Language ignorant analyzer that splits on non-letter/non-digit characters and
     * converts tokens to lowercase.
     */
    private static class HelpAnalyzer extends Analyzer {
        @Override
        protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
            LetterDigitTokenizer tokenizer = new LetterDigitTokenizer(reader);
            // Lowercasing here makes matching case-insensitive.
            return new TokenStreamComponents(tokenizer, new LowerCaseFilter(LuceneVersion.CURRENT_VERSION, tokenizer));
        }
    }

    /**
     * CharTokenizer that separates on non-letter/non-digit.
     */
    private static class LetterDigitTokenizer extends CharTokenizer {
        private LetterDigitTokenizer(Reader reader) {
            super(LuceneVersion.CURRENT_VERSION, reader);
        }

        @Override
        protected boolean isTokenChar(int c) {
            // Any other character ends a token, so "plot_3d-v2" yields "plot", "3d" and "v2".
            return Character.isLetter(c) || Character.isDigit(c);
        }
    }
}
