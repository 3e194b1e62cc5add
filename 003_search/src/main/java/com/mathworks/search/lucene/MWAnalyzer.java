package com.mathworks.search.lucene;

import com.mathworks.search.SearchLanguage;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharTokenizer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.cjk.CJKAnalyzer;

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
                fAnalyzer = new CJKAnalyzer();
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
        public TokenStream tokenStream(String fieldName, Reader reader) {
            LetterDigitTokenizer tokenizer = new LetterDigitTokenizer(reader);
            // Lowercasing here makes matching case-insensitive.
            return new LowerCaseFilter(tokenizer);
        }
    }

    /**
     * CharTokenizer that separates on non-letter/non-digit.
     */
    private static class LetterDigitTokenizer extends CharTokenizer {
        private LetterDigitTokenizer(Reader reader) {
            super(reader);
        }

        @Override
        protected boolean isTokenChar(char c) {
            // Any other character ends a token, so "plot_3d-v2" yields "plot", "3d" and "v2".
            return Character.isLetter(c) || Character.isDigit(c);
        }
    }
}
