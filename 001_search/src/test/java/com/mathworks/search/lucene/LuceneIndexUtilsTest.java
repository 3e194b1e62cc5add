/*
 * Checks two helpers over a small index of two documents. validateSearchFields maps each declared
 * field to whether the index holds it as declared, and getSearchFieldStatistics counts the
 * documents that hold each term of a field. The helper index() opens the indexer, adds both
 * documents and closes it before it returns the location, so each test reads an index that is
 * already written.
 */
package com.mathworks.search.lucene;

import com.mathworks.search.IndexDocument;
import com.mathworks.search.SearchField;
import com.mathworks.search.SearchLanguage;

import java.util.Arrays;

import org.junit.Test;

import static com.mathworks.search.lucene.IndexersTest.document;
import static org.junit.Assert.assertEquals;

public class LuceneIndexUtilsTest
{
    /**
     * The title field, declared as not indexed.
     */
    private static final SearchField UNINDEXED_TITLE = new SearchField()
    {
        public String getFieldName()
        {
            return "title";
        }

        // Returning false here makes the declaration disagree with the indexed "title", which is
        // why the map reports UNINDEXED_TITLE=false.
        public boolean isIndexed()
        {
            return false;
        }

        public boolean isStored()
        {
            return true;
        }

        public boolean isAnalyzed()
        {
            return false;
        }

        // The map's keys print through toString, so this name is what the expected string shows.
        public String toString()
        {
            return "UNINDEXED_TITLE";
        }
    };

    private static IndexLocation index() throws Exception
    {
        IndexLocation location = new RAMDirectoryIndexLocation();
        LuceneIndexer indexer = new LuceneIndexer(location, SearchLanguage.ENGLISH);
        indexer.openIndex();
        IndexDocument document = document("1", "plot line");
        document.addFieldValue(TestField.NOTE, "kept");
        indexer.addDocument(document);
        indexer.addDocument(document("2", "line"));
        indexer.closeIndex();
        return location;
    }

    @Test
    public void fieldIsValidWhenTheIndexHoldsItAsDeclared() throws Exception
    {
        // NOTE is stored but not indexed and still counts as valid, as its declaration matches the
        // index; the expected string also assumes the map keeps the order of the fields passed in.
        assertEquals("{TITLE=true, NOTE=true, BODY=false, UNINDEXED_TITLE=false}",
                     LuceneIndexUtils.validateSearchFields(index(),
                       Arrays.asList(TestField.TITLE, TestField.NOTE, TestField.BODY, UNINDEXED_TITLE)).toString());
    }

    @Test
    public void statisticsCountTheDocumentsOfEachTerm() throws Exception
    {
        // Document 1 holds "plot" and "line" and document 2 only "line", so line counts 2 and plot
        // 1.
        assertEquals("{line=2, plot=1}", LuceneIndexUtils.getSearchFieldStatistics(index(), TestField.TITLE).toString());
    }
}
