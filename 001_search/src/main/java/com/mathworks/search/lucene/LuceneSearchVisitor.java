/*
 * Turns a tree of search expressions into one Lucene Query by visiting it. Each visit builds a
 * BooleanQuery with one clause per field, boosted by the field's weight and joined by the field's
 * own operator. It stores that query in fBaseQuery and the expression's operator in fOperator. A
 * compound visit reads that pair after each child and adds the child's query as a clause of its
 * own. Fields come from the expression itself, else from the nearest enclosing compound that names
 * fields, else from the defaults; after accept on the root, getBaseQuery returns the whole query.
 */
package com.mathworks.search.lucene;

import com.mathworks.search.BooleanSearchOperator;
import com.mathworks.search.CompoundSearchExpression;
import com.mathworks.search.ExactPhraseSearchExpression;
import com.mathworks.search.PartialWordSearchExpression;
import com.mathworks.search.SearchException;
import com.mathworks.search.SearchExpression;
import com.mathworks.search.SearchField;
import com.mathworks.search.SearchLanguage;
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
import java.util.EnumSet;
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

public class LuceneSearchVisitor implements SearchVisitor
{
    /**
     * For these languages the parser makes a phrase query when analysis splits one piece of text
     * into several tokens, so those tokens must appear together.
     */
    private static final EnumSet<SearchLanguage> CJK_LANGUAGES = EnumSet.of(SearchLanguage.SIMPLIFIED_CHINESE,
                                                                            SearchLanguage.JAPANESE,
                                                                            SearchLanguage.KOREAN);

    private final Analyzer fAnalyzer;
    private final Collection<WeightedSearchField> fDefaultFields;
    /**
     * Query and operator of the expression visited last. A compound parent reads them right after
     * each child's accept, before the next child overwrites them.
     */
    private Query fBaseQuery;
    private BooleanSearchOperator fOperator;
    /**
     * Field sets of enclosing compound expressions that name their own fields, innermost on top.
     */
    private Stack<Collection<WeightedSearchField>> fSearchFieldsStack = new Stack<Collection<WeightedSearchField>>();
    private final SearchLanguage fLanguage;

    public LuceneSearchVisitor(Analyzer analyzer, Collection<? extends SearchField> defaultFields, SearchLanguage language)
    {
        fAnalyzer = analyzer;
        // Null defaults stay null; an expression that then finds no fields anywhere throws in
        // getFields.
        fDefaultFields = (defaultFields == null ? null : toWeightedFields(defaultFields));
        fLanguage = language;
    }

    /**
     * Plain fields get weight 1; fields that are already weighted are kept as they are.
     */
    private static Collection<WeightedSearchField> toWeightedFields(Collection<? extends SearchField> fields)
    {
        Collection<WeightedSearchField> weightedFields = new ArrayList<WeightedSearchField>();
        for (SearchField field : fields) {
            weightedFields.add(field instanceof WeightedSearchField ? (WeightedSearchField) field : new WeightedSearchField(field));
        }
        return weightedFields;
    }

    public void visit(SimpleSearchExpression simpleExpr) throws SearchException
    {
        handleSimpleSearchString(simpleExpr.getSearchString(), getFields(simpleExpr), simpleExpr.getBooleanOperator());
    }

    /**
     * Analyzed fields go through the QueryParser with the text escaped, so operators and quotes in
     * it are searched as plain text. Unanalyzed fields get an exact TermQuery on the raw string.
     * Example: fields title with weight 2 and body with weight 1, both with a should operator,
     * give an analyzed query on title boosted by 2 and one on body boosted by 1. Each is a SHOULD
     * clause, so a match in either field counts and title matches are weighted double.
     */
    private void handleSimpleSearchString(String searchString,
                                         Collection<WeightedSearchField> fields,
                                         BooleanSearchOperator operator) throws SearchStringParseException
    {
        Query query;

        BooleanQuery baseQuery = new BooleanQuery();

        for (WeightedSearchField field : fields) {
            if (field.getSearchField().isAnalyzed()) {
                QueryParser parser = new QueryParser(LuceneVersion.CURRENT_VERSION, field.getFieldName(), fAnalyzer);
                if (CJK_LANGUAGES.contains(fLanguage)) {
                    parser.setAutoGeneratePhraseQueries(true);
                }
                try {
                    query = parser.parse(QueryParser.escape(searchString));
                } catch (ParseException pe) {
                    throw new SearchStringParseException(SearchStringParseException.Type.UNKNOWN_ERROR, pe);
                }
            } else {
                query = new TermQuery(new Term(field.getFieldName(), searchString));
            }
            query.setBoost(field.getWeight());
            baseQuery.add(query, getOccurrence(field.getBooleanOperator()));
        }

        setBaseQuery(baseQuery);
        setBooleanOperator(operator);
    }

    public void visit(PartialWordSearchExpression partialExpr) throws SearchStringParseException
    {
        Query query;
        String searchString = partialExpr.getSearchString();
        BooleanQuery baseQuery = new BooleanQuery();
        Collection<WeightedSearchField> fields = getFields(partialExpr);

        // Prefix queries apply only when the analyzer keeps the text as one token; otherwise the
        // text is searched as a plain simple expression.
        if (checkForWildcardSupport(searchString, fields)) {
            for (WeightedSearchField field : fields) {
                String fieldString = searchString;
                if (field.isAnalyzed()) {
                    // Prefix queries bypass the analyzer, so the text is lowercased here to match
                    // analyzed index terms. Unanalyzed fields keep the text as typed.
                    fieldString = searchString.toLowerCase(Locale.getDefault());
                }
                query = new PrefixQuery(new Term(field.getFieldName(), fieldString));
                query.setBoost(field.getWeight());
                baseQuery.add(query, getOccurrence(field.getBooleanOperator()));
            }
            setBaseQuery(baseQuery);
            setBooleanOperator(partialExpr.getBooleanOperator());
        } else {
            handleSimpleSearchString(searchString, fields, partialExpr.getBooleanOperator());
        }
    }

    public void visit(WildcardSearchExpression wildcardExpr) throws SearchStringParseException
    {
        Query query;
        String searchString = wildcardExpr.getSearchString();
        // The support check runs on the text with every '*' removed, while the WildcardQuery
        // itself keeps them. Example: foo*bar is checked as foobar and, if that gives one token,
        // searched as the pattern foo*bar.
        String wildcardStripped = searchString.replaceAll("\\*", "");
        Collection<WeightedSearchField> fields = getFields(wildcardExpr);

        if (checkForWildcardSupport(wildcardStripped, fields)) {
            BooleanQuery baseQuery = new BooleanQuery();
            for (WeightedSearchField field : fields) {
                String fieldString = searchString;
                if (field.getSearchField().isAnalyzed()) {
                    // Lowercased for analyzed fields because wildcard patterns bypass the
                    // analyzer, as in the prefix case.
                    fieldString = searchString.toLowerCase(Locale.getDefault());
                }
                query = new WildcardQuery(new Term(field.getFieldName(), fieldString));
                query.setBoost(field.getWeight());
                baseQuery.add(query, getOccurrence(field.getBooleanOperator()));
            }
            setBaseQuery(baseQuery);
            setBooleanOperator(wildcardExpr.getBooleanOperator());
        } else {
            // Wildcards can't be applied here, so search the text without the '*' characters
            handleSimpleSearchString(wildcardStripped, fields, wildcardExpr.getBooleanOperator());
        }
    }

    /**
     * Only the first analyzed field decides, by the analyzer's token count for that field's name.
     * With no analyzed field, every field takes the text unchanged and the answer is true. An
     * empty field collection also gives true.
     */
    private boolean checkForWildcardSupport(String searchString, Collection<WeightedSearchField> fields)
    {
        for (SearchField field : fields) {
            if (field.isAnalyzed()) {
                return isWildcardCharacterSupported(searchString, field.getFieldName());
            }
        }
        return true;
    }

    /**
     * True when the analyzer gives at most one token: the first incrementToken moves past any
     * first token, and the second must find none. Example: text that analyzes to two tokens, such
     * as two words split apart, gives false. An IOException while reading also gives false. The
     * stream is ended and closed in finally so the analyzer can hand out a stream again.
     */
    private boolean isWildcardCharacterSupported(String searchString, String fieldName) {
        TokenStream source = null;
        try {
            source = fAnalyzer.tokenStream(fieldName, new StringReader(searchString));
            source.reset();
            source.incrementToken();
            return !(source.incrementToken());
        } catch (IOException ioe) {
            return false;
        } finally {
            try {
                source.end();
                source.close();
            } catch (IOException ioe) {
                //swallow
            }
        }
    }

    public void visit(ExactPhraseSearchExpression exactExpr) throws SearchException
    {
        String searchString = exactExpr.getSearchString();

        try {
            BooleanQuery baseQuery = new BooleanQuery();
            // Every field here is parsed through the analyzer, whether or not it is marked
            // analyzed.
            for (WeightedSearchField field : getFields(exactExpr)) {
                QueryParser parser = new QueryParser(LuceneVersion.CURRENT_VERSION, field.getFieldName(), fAnalyzer);
                // The surrounding quotes make the parser build a phrase query from the analyzed
                // tokens. Escaping keeps a quote or backslash in the text from ending the phrase.
                Query q = parser.parse("\"" + QueryParser.escape(searchString) + "\"");
                q.setBoost(field.getWeight());
                baseQuery.add(q, getOccurrence(field.getBooleanOperator()));
            }
            setBaseQuery(baseQuery);
            setBooleanOperator(exactExpr.getBooleanOperator());
        } catch (ParseException pe) {
            throw new SearchStringParseException(SearchStringParseException.Type.UNKNOWN_ERROR);
        }

    }

    public void visit(CompoundSearchExpression compoundExpr) throws SearchException
    {
        BooleanQuery query = new BooleanQuery();
        // Fields are pushed only when the compound names its own fields, and popped only in that
        // case, so the stack stays balanced for the children and for the parent.
        boolean pushed = pushSearchFields(compoundExpr);
        for (SearchExpression expr : compoundExpr.getExpressions()) {
            expr.accept(this);
            // Each child's query is added with that child's own operator, read back from the
            // visitor state the child's visit just set.
            query.add(getBaseQuery(), getOccurrence(getBooleanOperator()));
        }
        setBaseQuery(query);
        // The compound's own operator is set last so its parent uses it when adding this query.
        setBooleanOperator(compoundExpr.getBooleanOperator());
        if (pushed) {
            popSearchFields();
        }
    }

    /**
     * Example: a simple expression without fields, inside a compound that names title, searches
     * title even when the defaults list title and body. With no fields at any level it throws
     * IllegalStateException.
     */
    private Collection<WeightedSearchField> getFields(UnarySearchExpression expr)
    {
        Collection<WeightedSearchField> exprFields = expr.getSearchFields();
        if (exprFields != null) {
            return exprFields;
        }

        if (!fSearchFieldsStack.isEmpty()) {
            return fSearchFieldsStack.peek();
        } else if ((fDefaultFields != null) && (!fDefaultFields.isEmpty())) {
            return fDefaultFields;
        } else {
            throw new IllegalStateException("No fields to search");
        }
    }

    private boolean pushSearchFields(CompoundSearchExpression expr)
    {
        Collection<WeightedSearchField> exprFields = expr.getSearchFields();
        if (exprFields != null) {
            fSearchFieldsStack.push(exprFields);
            return true;
        }
        return false;
    }

    private void popSearchFields()
    {
        fSearchFieldsStack.pop();
    }

    protected void setBaseQuery(Query query)
    {
        fBaseQuery = query;
    }

    public Query getBaseQuery()
    {
        return fBaseQuery;
    }

    private void setBooleanOperator(BooleanSearchOperator operator)
    {
        fOperator = operator;
    }

    private BooleanSearchOperator getBooleanOperator()
    {
        return fOperator;
    }

    /**
     * MUST_OCCUR and MUST_NOT_OCCUR map directly. Any other operator becomes SHOULD, an optional
     * clause that only raises the score unless the query has no required clauses. A null operator
     * throws NullPointerException from the switch.
     */
    private static BooleanClause.Occur getOccurrence(BooleanSearchOperator operator)
    {
        switch (operator) {
            case MUST_OCCUR:
                return BooleanClause.Occur.MUST;
            case MUST_NOT_OCCUR:
                return BooleanClause.Occur.MUST_NOT;
            default:
                return BooleanClause.Occur.SHOULD;
        }
    }
}
