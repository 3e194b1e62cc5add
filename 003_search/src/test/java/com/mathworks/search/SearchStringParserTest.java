/*
 * Checks that SearchStringParser turns search strings into criteria and expressions whose printed
 * form shows each clause's occurrence sign. It also checks that words prefixed with fields carry
 * each field's operator and weight, and that each refused string raises a
 * SearchStringParseException whose type names the broken rule. The forms that accept fields all
 * get their name-to-field map from fieldsByName.
 */
package com.mathworks.search;

import com.mathworks.search.lucene.TestField;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SearchStringParserTest {

    /**
     * Builds a new map on each call, so no test sees another's changes; its keys are the only
     * names a string may put before the colon.
     */
    private static Map<String, SearchField> fieldsByName() {
        Map<String, SearchField> fields = new HashMap<String, SearchField>();
        fields.put("title", TestField.TITLE);
        fields.put("body", TestField.BODY);
        return fields;
    }

    @Test
    public void buildsEachKindOfExpressionWithItsOperator() throws SearchStringParseException {
        // OR joins its two neighbours into one required group whose members print unsigned, NOT
        // prints as a minus, and the phrase, the trailing star and the inner stars each become one
        // more required clause.
        SearchCriteria criteria = SearchStringParser.buildSearchCriteria("plot OR line NOT hist \"line color\" comp* c*t*r");
        assertEquals("+(+(plot line) -hist +\"line color\" +comp* +c*t*r)", criteria.toString());
        // The clauses keep the order of the string: 0 is the OR group, 1 is hist, so the phrase,
        // prefix and wildcard sit at 2, 3 and 4.
        CompoundSearchExpression top = (CompoundSearchExpression) criteria.getExpression();
        assertTrue(top.getExpressions().get(2) instanceof ExactPhraseSearchExpression);
        assertTrue(top.getExpressions().get(3) instanceof PartialWordSearchExpression);
        assertTrue(top.getExpressions().get(4) instanceof WildcardSearchExpression);
        // A NOT before the first word of an OR chain still excludes that word.
        assertEquals("+(-plot line)", SearchStringParser.buildSearchCriteria("NOT plot OR line").toString());
    }

    @Test
    public void readsWeightedFieldsBeforeTheWord() throws SearchStringParseException {
        // Semicolons separate fields, a leading minus marks a field as excluded, and a comma gives
        // a weight; the printed form drops the minus, so the operator is checked on the fields
        // themselves.
        SearchExpression expr = SearchStringParser.buildExpression("title;-body,2.5:word", fieldsByName());
        assertEquals("title;body,2.5:word", expr.toString());
        Iterator<WeightedSearchField> fields = expr.getSearchFields().iterator();
        assertEquals(BooleanSearchOperator.SHOULD_OCCUR, fields.next().getBooleanOperator());
        WeightedSearchField body = fields.next();
        assertEquals(BooleanSearchOperator.MUST_NOT_OCCUR, body.getBooleanOperator());
        // A delta of zero works because 2.5 is exact in a float.
        assertEquals(2.5f, body.getWeight(), 0f);
    }

    @Test
    public void namesTheReasonForEachRefusedString() {
        // Each string breaks exactly one rule: only blanks, only sign characters, an open quote, a
        // leading star, a star inside quotes, an unlisted field name or a weight that is not a
        // number.
        assertRefused("  ", SearchStringParseException.Type.EMPTY_SEARCH_STRING);
        assertRefused("the OF a", SearchStringParseException.Type.NO_SEARCHABLE_WORDS);
        assertRefused("-- ++", SearchStringParseException.Type.TOO_FEW_CHARS);
        assertRefused("\"plot line", SearchStringParseException.Type.MISMATCHED_QUOTES);
        assertRefused("*plot", SearchStringParseException.Type.STARTS_WITH_WILDCARD);
        // One plain letter before the star is not enough; the test fixes the minimum above one.
        assertRefused("a*", SearchStringParseException.Type.TOO_FEW_NONWILDCARD_CHARS);
        assertRefused("\"plot li*\"", SearchStringParseException.Type.WILDCARD_IN_EXACT_PHRASE);
        assertRefused("author:word", SearchStringParseException.Type.UNKNOWN_SEARCH_FIELD);
        assertRefused("title,1.2.3:word", SearchStringParseException.Type.ILLEGAL_FIELD_WEIGHT);
    }

    private static void assertRefused(String searchString, SearchStringParseException.Type type) {
        // The string must be refused by one of the two calls, and the type is taken from whichever
        // throws first; the string itself is the assertion message, so a failure names it.
        try {
            // The form with fields passes over a string with no term at all; the plain form refuses it.
            SearchStringParser.buildExpression(searchString, fieldsByName());
            SearchStringParser.buildExpression(searchString);
            fail(searchString);
        } catch (SearchStringParseException e) {
            assertEquals(searchString, type, e.getType());
        }
    }
}
