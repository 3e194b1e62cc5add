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
import org.apache.lucene.document.FieldType;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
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
        boolean createIndex = !DirectoryReader.indexExists(dir) || fOverwrite;
        IndexWriterConfig config = new IndexWriterConfig(LuceneVersion.CURRENT_VERSION, fAnalyzer);
        config.setOpenMode(createIndex ? IndexWriterConfig.OpenMode.CREATE : IndexWriterConfig.OpenMode.APPEND);
        config.setUseCompoundFile(true);
        // Lucene 4 sets no cap on terms per field, so long fields are indexed in full.
        fWriter = new IndexWriter(getLuceneDirectory(), config);
    }

    @Override
    public synchronized void addDocument(IndexDocument document) throws IOException {
        // Each map entry becomes one field. The boost applies to the whole document. This requires
        // openIndex to have been called.
        Document luceneDoc = createDocument(document.getIndexValues(), document.getBoost());
        fWriter.addDocument(luceneDoc);
    }

    void addDirectories(Directory...directories) throws IOException {
        fWriter.addIndexes(directories);
    }
    
    /**
     * Lucene 4 has no document boost, so the document's boost is given to each indexed field.
     */
    private static Document createDocument(Map<SearchField, String> fieldValues, float boost) {
        Document document = new Document();
        for(Map.Entry<SearchField,String> fieldInfo : fieldValues.entrySet()) {
            Field field = createField(fieldInfo.getKey(), fieldInfo.getValue());
            if(fieldInfo.getKey().isIndexed()) {
                field.setBoost(boost);
            }
            document.add(field);
        }
        return document;
    }
    
    private static Field createField(SearchField field, String fieldText) {
        // Stored is stored. Indexed and analyzed is tokenized. Indexed only is not tokenized, so the
        // whole value is one term. Not indexed is not indexed. Norms are kept, so the boost counts.
        FieldType type = new FieldType();
        type.setStored(field.isStored());
        type.setIndexed(field.isIndexed());
        type.setTokenized(field.isAnalyzed());
        return new Field(field.getFieldName(), fieldText, type);
    }

    @Override
    public synchronized void deleteDocuments(SearchField field, String value) throws IOException {
        // The open writer deletes by term, so the remaining documents are kept.
        Term term = new Term(field.getFieldName(), value);
        fWriter.deleteDocuments(term);
    }

    @Override
    public void closeIndex() throws IOException {
        try {
            // Merges to one segment before closing. The finally still closes the writer, releasing
            // its lock, if merging fails. The directory stays open.
            fWriter.forceMerge(1);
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
