/*
 * Static helpers that open a Lucene index at an IndexLocation and report on its fields: whether
 * given search fields exist with the expected indexed state, and how many documents hold each term
 * of a field. The public methods that take a location open a DirectoryReader for that one call and
 * close it in a finally block. getFieldNames instead works on a reader the caller owns. Field
 * names are gathered across all segments, and FieldIndexOption chooses which FieldInfo entries
 * count.
 */
package com.mathworks.search.lucene;

import com.mathworks.search.SearchField;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.apache.lucene.index.AtomicReader;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.index.Fields;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.util.BytesRef;

public class LuceneIndexUtils
{
    private LuceneIndexUtils() { }  // Can't be instantiated

    public static <T extends SearchField> Map<T, Boolean> validateSearchFields(IndexLocation location,
                                                                               Collection<T> fieldsToCheck) throws IOException
    {
        // LinkedHashMap keeps the results in the iteration order of fieldsToCheck, and a repeated
        // field keeps only one entry.
        Map<T, Boolean> results = new LinkedHashMap<T, Boolean>();
        IndexReader reader = DirectoryReader.open(location.getSearchDirectory());
        try {
            for (T field : fieldsToCheck)
                results.put(field, checkField(reader, field));
            return results;
        }
        finally {
            reader.close();
        }
    }

    /**
     * True only when the field name occurs in some segment with the same indexed state the
     * SearchField declares. A field declared indexed but stored unindexed in every segment gives
     * false.
     */
    private static boolean checkField(IndexReader reader, SearchField field) throws IOException
    {
        String searchFieldName = field.getFieldName();
        final FieldIndexOption fieldIndexOption = field.isIndexed() ? FieldIndexOption.INDEXED : FieldIndexOption.UNINDEXED;

        Collection<String> all = getFieldNames(reader, FieldIndexOption.ALL_FIELD);
        Collection<String> byStatus = getFieldNames(reader, fieldIndexOption);
        return all.contains(searchFieldName) && byStatus.contains(searchFieldName);
    }

    public static Map<String, Integer> getSearchFieldStatistics(IndexLocation location, SearchField field) throws IOException
    {
        IndexReader reader = DirectoryReader.open(location.getSearchDirectory());
        try {
            return getSearchFieldStatistics(reader, field);
        }
        finally {
            reader.close();
        }
    }

    /**
     * Maps each term of the field, decoded as UTF-8, to its document frequency over the merged
     * view of all segments. An index or field with no terms gives an empty map. Entries follow the
     * terms enum, which Lucene walks in sorted term order.
     */
    private static Map<String, Integer> getSearchFieldStatistics(IndexReader reader, SearchField field) throws IOException
    {
        Map<String, Integer> stats = new LinkedHashMap<String, Integer>();

        final String fieldName = field.getFieldName();
        Fields fields = MultiFields.getFields(reader);
        if (fields == null) {
            return stats;
        }

        Terms terms = fields.terms(fieldName);
        if (terms == null) {
            return stats;
        }
        TermsEnum termsEnum = terms.iterator(null);
        BytesRef text;

        while((text = termsEnum.next()) != null) {
            String value = text.utf8ToString();
            int numDocs = termsEnum.docFreq();
            stats.put(value, numDocs);
        }

        return stats;
    }

    public enum FieldIndexOption
    {
        INDEXED {
            @Override
            protected boolean includeField(FieldInfo info) {
                return info.isIndexed();
            }
        },
        UNINDEXED {
            @Override
            protected boolean includeField(FieldInfo info) {
                return !info.isIndexed();
            }
        },
        ALL_FIELD {
            @Override
            protected boolean includeField(FieldInfo info) {
                return true;
            }
        };

        protected abstract boolean includeField(FieldInfo info);
    }


    /**
     * Names are unioned over every leaf segment, and the set drops repeats, so a name found in
     * several segments is listed once. Each segment's FieldInfo is tested on its own, so a field
     * indexed in one segment and not in another can appear under both INDEXED and UNINDEXED.
     */
    public static Collection<String> getFieldNames(IndexReader reader, FieldIndexOption fieldIndexTripleState)
    {
        Collection<String> fieldNames = new LinkedHashSet<String>();
        for (AtomicReaderContext rc : reader.leaves()) {
            AtomicReader ar = rc.reader();
            FieldInfos fieldInfos = ar.getFieldInfos();

            for (FieldInfo item : fieldInfos) {
                String fieldName = item.name;
                if (fieldIndexTripleState.includeField(item)) {
                    fieldNames.add(fieldName);
                }
            }
        }
        return fieldNames;
    }

}
