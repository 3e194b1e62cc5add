/*
 * Wraps one hit as a search result. The score is fixed when the result is built, while the Lucene
 * document and its index location's metadata are each loaded on first use and then cached. A field
 * missing from the document falls back to that metadata, and a read failure gives null rather than
 * an exception.
 */
package com.mathworks.search.lucene;

import com.mathworks.search.SearchResult;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.document.Document;

class DocumentSearchResult implements SearchResult {
    
    private final MWSearcher fSearcher;
    private final int fDocNum;
    private Document fDocument;
    private Map<String,String> fGlobalValues;
    private final float fScore;
    
    DocumentSearchResult(MWSearcher searcher, int docNum, float score) {
        fSearcher = searcher;
        fDocNum = docNum;
        fScore = score;
    }
    
    private Document getDocument() throws IOException {
        if(fDocument == null) {
            fDocument = fSearcher.getSearcher().doc(fDocNum);
        }
        return fDocument;
    }
    
    private String getGlobalValue(String fieldName) {
        if(fGlobalValues == null) {
            IndexLocation location = fSearcher.getIndexForDocument(fDocNum);
            // Copies the metadata once, so values added to the location later are not seen by this
            // result.
            fGlobalValues = new HashMap<String,String>(location.getMetaData());
        }
        return fGlobalValues.get(fieldName);
    }
    
    @Override
    public String getFieldValue(String fieldName) {
        try {
            String value = getDocument().get(fieldName);
            if(value == null) {
                value = getGlobalValue(fieldName);
            }
            return value;
        } catch (IOException ioe) {
            return null;
        }
    }

    @Override
    public float getScore() {
        return fScore;
    }
}
