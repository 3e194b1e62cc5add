/*
 * Walks a search expression tree as a visitor and builds a Lucene query from the bottom up. Each
 * visit leaves its result in two pieces of shared state, the base query and the boolean operator.
 * The parent compound visit reads both right after calling accept on a child and turns them into
 * one clause. Each leaf becomes a BooleanQuery with one boosted clause per field, and those fields
 * come from the expression itself, else from the nearest enclosing compound that names fields,
 * else from the defaults. Callers call accept on the root expression and then read getBaseQuery.
 */
package com.mathworks.search.lucene;

import com.mathworks.search.BooleanSearchOperator;
import com.mathworks.search.CompoundSearchExpression;
import com.mathworks.search.ExactPhraseSearchExpression;
import com.mathworks.search.PartialWordSearchExpression;
import com.mathworks.search.SearchException;
import com.mathworks.search.SearchExpression;
import com.mathworks.search.SearchStringParseException;
import com.mathworks.search.SearchVisitor;
import com.mathworks.search.SimpleSearchExpression;
import com.mathworks.search.UnarySearchExpression;
import com.mathworks.search.WeightedSearchField;
import com.mathworks.search.WildcardSearchExpression;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.Stack;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;

/**
 * Converts a hierarchy of SearchExpression objects to one or more Query objects.
 */
public class LuceneSearchVisitor implements SearchVisitor {

    private final Analyzer fAnalyzer;
    private final Collection<WeightedSearchField> fDefaultFields;
    /**
     * Result of the most recent visit; after the root has been visited it holds the whole query.
     */
    private Query fBaseQuery;
    /**
     * Operator of the most recently visited expression, which the enclosing compound uses to
     * choose the clause's occurrence.
     */
    private BooleanSearchOperator fOperator;
    /**
     * Field sets of enclosing compound expressions that name fields, with the innermost on top.
     */
    private Stack<Collection<WeightedSearchField>> fSearchFieldsStack = new Stack<Collection<WeightedSearchField>>();

    public LuceneSearchVisitor(Analyzer analyzer, Collection<WeightedSearchField> defaultFields) {
        fAnalyzer = analyzer;
        fDefaultFields = defaultFields == null ? null : new ArrayList<WeightedSearchField>(defaultFields);
    }
    
    @Override
    public void visit(SimpleSearchExpression simpleExpr) throws SearchException {
        handleSimpleSearchString(simpleExpr.getSearchString(), getFields(simpleExpr), simpleExpr.getBooleanOperator());
    }
    
    /**
     * For analyzed fields the string is parsed by the classic QueryParser with that field as the
     * default, so query syntax and the analyzer apply. For other fields the whole string is one
     * exact term, which matches how the indexer stores an indexed field that is not analyzed.
     */
    private void handleSimpleSearchString(String searchString, Collection<WeightedSearchField> fields, BooleanSearchOperator operator) throws SearchStringParseException {
        BooleanQuery baseQuery = new BooleanQuery();
        for (WeightedSearchField weighted : fields) {
            Query fieldQuery;
            if(weighted.getSearchField().isAnalyzed()) {
                QueryParser parser = new QueryParser(LuceneVersion.CURRENT_VERSION, weighted.getFieldName(), fAnalyzer);
                try {
                    fieldQuery = parser.parse(searchString);
                } catch (ParseException pe) {
                    throw new SearchStringParseException(SearchStringParseException.Type.UNKNOWN_ERROR, pe);
                }
            } else {
                fieldQuery = new TermQuery(new Term(weighted.getFieldName(), searchString));
            }
            fieldQuery.setBoost(weighted.getWeight());
            baseQuery.add(fieldQuery, getOccurrence(weighted.getBooleanOperator()));
        }
        setBaseQuery(baseQuery);
        setBooleanOperator(operator);
    }

    /**
     * Builds a prefix query when the analyzer keeps the string as a single token; otherwise it
     * falls back to a plain search of the string. Example: text that the analyzer splits into two
     * tokens is searched as simple text.
     */
    @Override
    public void visit(PartialWordSearchExpression partialExpr) throws SearchStringParseException {
        String searchString = partialExpr.getSearchString();
        BooleanQuery baseQuery = new BooleanQuery();
        Collection<WeightedSearchField> weightedFields = getFields(partialExpr);
        if(checkForWildcardSupport(searchString, weightedFields)) {
            for (WeightedSearchField weighted : weightedFields) {
                String fieldString = searchString;
                if(weighted.getSearchField().isAnalyzed()) {
                    // Uses the default locale. Only this field gets the lowercased string; other
                    // fields keep the text as typed.
                    fieldString = searchString.toLowerCase(Locale.getDefault());
                }
                PrefixQuery pQuery = new PrefixQuery(new Term(weighted.getFieldName(), fieldString));
                pQuery.setBoost(weighted.getWeight());
                baseQuery.add(pQuery, getOccurrence(weighted.getBooleanOperator()));
            }
            setBaseQuery(baseQuery);
            setBooleanOperator(partialExpr.getBooleanOperator());
        } else {
            handleSimpleSearchString(searchString, weightedFields, partialExpr.getBooleanOperator());
        }
    }
    
    @Override
    public void visit(WildcardSearchExpression wildcardExpr) throws SearchStringParseException {
        String searchString = wildcardExpr.getSearchString();
        // Only asterisks are stripped, and the stripped text is used just for the one-token check
        // and for the fallback; the wildcard query itself keeps the asterisks. Example:
        // "data*base" is checked as "database".
        String wildcardStripped = searchString.replaceAll("\\*", "");
        Collection<WeightedSearchField> weightedFields = getFields(wildcardExpr);
        if(checkForWildcardSupport(wildcardStripped, weightedFields)) {
            BooleanQuery baseQuery = new BooleanQuery();
            for (WeightedSearchField weighted : weightedFields) {
                String fieldString = searchString;
                if(weighted.getSearchField().isAnalyzed()) {
                    fieldString = searchString.toLowerCase(Locale.getDefault());
                }
                WildcardQuery wQuery = new WildcardQuery(new Term(weighted.getFieldName(), fieldString));
                wQuery.setBoost(weighted.getWeight());
                baseQuery.add(wQuery, getOccurrence(weighted.getBooleanOperator()));
            }
            setBaseQuery(baseQuery);
            setBooleanOperator(wildcardExpr.getBooleanOperator());
        } else {
            handleSimpleSearchString(wildcardStripped, weightedFields, wildcardExpr.getBooleanOperator());
        }
    }

    /**
     * Only the first analyzed field in iteration order is tested, and its answer decides for all
     * fields. With no analyzed field the answer is true.
     */
    private boolean checkForWildcardSupport(String searchString, Collection<WeightedSearchField> fields) {
        for (WeightedSearchField weighted : fields) {
            if(weighted.getSearchField().isAnalyzed()) {
                return isWildcardCharacterSupported(searchString, weighted.getFieldName());
            }
        }
        return true;
    }

    /**
     * Example: a string that yields one token gives true, because the second incrementToken
     * returns false; two tokens give false. A string that yields no tokens also gives true.
     */
    private boolean isWildcardCharacterSupported(String searchString, String fieldName) {
        TokenStream source = null;
        try {
            source = fAnalyzer.tokenStream(fieldName, new StringReader(searchString));
            // The stream must be reset before it is read.
            source.reset();
            // if the analyzer yields more than one token, the string was split
            // and is thus not queryable with the wildcard character.
            source.incrementToken();
            return !source.incrementToken();
        } catch (IOException ioe) {
            // shouldn't happen - we are reading from a string
            return false;
        } finally {
            try {
                source.end();
                source.close();
            } catch (IOException ioe) {
                // ignored
            }
        }
    }

    /**
     * Every field, analyzed or not, is parsed by QueryParser as a quoted phrase, so the analyzer's
     * tokens are matched in order. A ParseException becomes a SearchStringParseException without
     * its cause.
     */
    @Override
    public void visit(ExactPhraseSearchExpression exactExpr) throws SearchException {
        String searchString = exactExpr.getSearchString();
        try {
            BooleanQuery baseQuery = new BooleanQuery();
            for (WeightedSearchField weighted : getFields(exactExpr)) {
                QueryParser parser = new QueryParser(LuceneVersion.CURRENT_VERSION, weighted.getFieldName(), fAnalyzer);
                Query q = parser.parse("\"" + searchString + "\"");
                q.setBoost(weighted.getWeight());
                baseQuery.add(q, getOccurrence(weighted.getBooleanOperator()));
            }
            setBaseQuery(baseQuery);
            setBooleanOperator(exactExpr.getBooleanOperator());
        } catch (ParseException pe) {
            throw new SearchStringParseException(SearchStringParseException.Type.UNKNOWN_ERROR);
        }
    }

    /**
     * Visits each child in turn and adds the child's query as a clause, with its occurrence taken
     * from the child's operator. It then replaces the shared state with the combined query and
     * this compound's own operator, so the parent sees it like any leaf. Fields named here are
     * pushed for the children and popped afterwards.
     */
    @Override
    public void visit(CompoundSearchExpression compoundExpr) throws SearchException {
        BooleanQuery query = new BooleanQuery();
        boolean pushed = pushSearchFields(compoundExpr);
        for (SearchExpression expr : compoundExpr.getExpressions()) {
            expr.accept(this);
            // Must be read right after accept, before the next child overwrites the shared state.
            query.add(getBaseQuery(), getOccurrence(getBooleanOperator()));
        }
        setBaseQuery(query);
        setBooleanOperator(compoundExpr.getBooleanOperator());
        if(pushed) {
            popSearchFields();
        }
    }

    /**
     * Example: a leaf with no fields, inside a compound naming A and B that itself sits inside one
     * naming C, searches A and B. With no enclosing fields it uses the defaults, and with none at
     * all it throws IllegalStateException.
     */
    private Collection<WeightedSearchField> getFields(UnarySearchExpression expr) {
        Collection<WeightedSearchField> exprFields = expr.getSearchFields();
        if(exprFields != null) {
            return exprFields;
        }
        if(!fSearchFieldsStack.isEmpty()) {
            return fSearchFieldsStack.peek();
        }
        if(fDefaultFields != null && !fDefaultFields.isEmpty()) {
            return fDefaultFields;
        }
        throw new IllegalStateException("No fields to search");
    }

    /**
     * Reports whether it pushed, so that the visit pops only what it pushed and the stack stays
     * balanced.
     */
    private boolean pushSearchFields(CompoundSearchExpression expr) {
        Collection<WeightedSearchField> exprFields = expr.getSearchFields();
        if(exprFields != null) {
            fSearchFieldsStack.push(exprFields);
            return true;
        }
        return false;
    }

    private void popSearchFields() {
        fSearchFieldsStack.pop();
    }

    protected void setBaseQuery(Query query) {
        fBaseQuery = query;
    }

    public Query getBaseQuery() {
        return fBaseQuery;
    }

    private void setBooleanOperator(BooleanSearchOperator operator) {
        fOperator = operator;
    }

    private BooleanSearchOperator getBooleanOperator() {
        return fOperator;
    }
    
    /**
     * MUST_OCCUR gives MUST, MUST_NOT_OCCUR gives MUST_NOT, and any other value gives SHOULD. A
     * null operator throws NullPointerException at the switch.
     */
    private static BooleanClause.Occur getOccurrence(BooleanSearchOperator operator) {
        switch(operator) {
        case MUST_OCCUR:
            return BooleanClause.Occur.MUST;
        case MUST_NOT_OCCUR:
            return BooleanClause.Occur.MUST_NOT;
        default:
            return BooleanClause.Occur.SHOULD;
        }
    }
}
