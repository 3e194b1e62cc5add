package com.mathworks.search;

/**
 * The language of the text being indexed and searched. It chooses the analyzer: languages that do
 * not separate words with spaces get the CJK analyzer, and ENGLISH stands for all other text.
 */
public enum SearchLanguage {
   ENGLISH,
   JAPANESE,
   SIMPLIFIED_CHINESE,
   KOREAN
}
