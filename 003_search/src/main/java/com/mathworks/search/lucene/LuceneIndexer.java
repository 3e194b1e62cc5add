package com.mathworks.search.lucene;

import com.mathworks.search.IndexDocument;
import com.mathworks.search.Indexer;
import com.mathworks.search.SearchField;
import com.mathworks.search.SearchLanguage;

import java.io.IOException;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;

public class LuceneIndexer implements Indexer {

    private final IndexLocation fLocation;
    private final SearchLanguage fLanguage;
    private final Analyzer fAnalyzer;
    /**
     * When true (the default for the shorter constructors), every openIndex creates a new index
     * and discards the existing content.
     */
    private final boolean fOverwrite;
    private IndexWriter fWriter;

    public LuceneIndexer(IndexLocation location, SearchLanguage language) throws IOException {
        this(location, language, getDefaultIndexAnalyzer(language));
    }
    
    public LuceneIndexer(IndexLocation location, SearchLanguage language, Analyzer analyzer) throws IOException {
        this(location, language, analyzer, true);
    }

    public LuceneIndexer(IndexLocation location, SearchLanguage language, Analyzer analyzer, boolean overwrite) throws IOException {
        fLocation = location;
        fLanguage = language;
        fAnalyzer = analyzer;
        fOverwrite = overwrite;
    }
    
    public static Analyzer getDefaultIndexAnalyzer(SearchLanguage language) {
        return new MWAnalyzer(language).getIndexAnalyzer();
    }
    
    Directory getLuceneDirectory() {
        return fLocation.getSearchDirectory();
    }
    
    @Override
    public void openIndex() throws IOException {
        Directory dir = getLuceneDirectory();
        // Creates the index when none exists yet or when overwriting; otherwise it appends to the
        // existing index.
        boolean createIndex = !IndexReader.indexExists(dir) || fOverwrite;
        fWriter = new IndexWriter(getLuceneDirectory(), fAnalyzer, createIndex);
        fWriter.setUseCompoundFile(true);
        // Removes Lucene's default cap on terms per field, so long fields are indexed in full
        // instead of being cut off.
        fWriter.setMaxFieldLength(Integer.MAX_VALUE);
    }

    @Override
    public synchronized void addDocument(IndexDocument document) throws IOException {
        // Each map entry becomes one field. The boost applies to the whole document. This requires
        // openIndex to have been called.
        Document luceneDoc = createDocument(document.getIndexValues());
        luceneDoc.setBoost(document.getBoost());
        fWriter.addDocument(luceneDoc);
    }

    void addDirectories(Directory...directories) throws IOException {
        fWriter.addIndexes(directories);
    }
    
    private static Document createDocument(Map<SearchField, String> fieldValues) {
        Document document = new Document();
        for(Map.Entry<SearchField,String> fieldInfo : fieldValues.entrySet()) {
            Field field = createField(fieldInfo.getKey(), fieldInfo.getValue());
            document.add(field);
        }
        return document;
    }
    
    private static Field createField(SearchField field, String fieldText) {
        // Stored maps to Store.YES. Indexed and analyzed maps to TOKENIZED. Indexed only maps to
        // UN_TOKENIZED, where the whole value is one term. Not indexed maps to NO.
        Field.Store store = field.isStored() ? Field.Store.YES : Field.Store.NO;
        Field.Index index = Field.Index.NO;
        if(field.isIndexed()) {
            if(field.isAnalyzed()) {
                index = Field.Index.TOKENIZED;
            } else {
                index = Field.Index.UN_TOKENIZED;
            }
        }
        return new Field(field.getFieldName(), fieldText, store, index);
    }

    @Override
    public synchronized void deleteDocuments(SearchField field, String value) throws IOException {
        // The writer is closed first so the reader can take the index write lock to delete. It is
        // then reopened with create=false so the remaining documents are kept.
        fWriter.close();
        IndexReader reader = IndexReader.open(fWriter.getDirectory());
        Term term = new Term(field.getFieldName(), value);
        try {
            reader.deleteDocuments(term);
        } finally{
            reader.close();
        }
        fWriter = new IndexWriter(getLuceneDirectory(), fAnalyzer, false);
    }

    @Override
    public void closeIndex() throws IOException {
        try {
            // Optimizes before closing. The finally still closes the writer, releasing its lock,
            // if optimizing fails.
            fWriter.optimize();
        } finally {
            fWriter.close();
        }
    }

    Analyzer getAnalyzer() {
        return fAnalyzer;
    }

    SearchLanguage getLanguage() {
        return fLanguage;
    }
}
