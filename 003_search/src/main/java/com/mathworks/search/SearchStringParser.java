package com.mathworks.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers turning a query string into search expressions; AND, OR and NOT are matched
 * case-sensitively, so "or" is an ordinary word.
 */
public class SearchStringParser {

    private static final String AND = "AND";
    private static final String OR = "OR";
    private static final String NOT = "NOT";
    /**
     * Optional field list ending in ':', captured without the colon; it may not contain whitespace
     * or a colon.
     */
    private static final String FIND_SEARCH_FIELD_REGEXP = "(?:([^:\\s]*):)?";
    /**
     * Alternatives are tried in order: a parenthesized group without nested parentheses, a quoted
     * phrase, then any run of non-whitespace. An unbalanced quote such as "abc therefore falls
     * through to the last alternative.
     */
    private static final String SEARCH_TERM_REGEXP = "(\\([^\\(\\)]+\\)|\"[^\"]+\"|\\S+)";
    /**
     * Group 1 is the '+' or '-' of an optional "+(" or "-(" prefix, group 2 the field list, group
     * 3 the term, e.g. "title:(foo bar)" gives null, "title", "(foo bar)".
     */
    private static final Pattern SEARCH_EXPRESSION_PATTERN = Pattern.compile("(?:([+-])\\()?" + FIND_SEARCH_FIELD_REGEXP
                                                                             + SEARCH_TERM_REGEXP + "\\)?");
    private static final char JAPANESE_FULL_WIDTH_CHAR = '\u3000'; // Unicode for the JFW Space character
    /**
     * Lower-case only; words are lowered with Locale.ENGLISH before lookup, so "The" is dropped as
     * well.
     */
    private static final String[] COMMON_WORDS = { "a", "an", "of", "the" };
    private static final Set<String> sCommonWords = new HashSet<String>();

    static {
        Collections.addAll(sCommonWords, COMMON_WORDS);
    }

    private static final Pattern SEARCH_FIELD_PATTERN = Pattern.compile(";?([+-]?)(\\w+)(?:,([\\d\\.]+))?");

    // For utility class
    private SearchStringParser() {
    }

    /**
     * Builds a SearchCriteria object from the given search string.  Does not provide the SearchFields
     * for this SearchCriteria or to the parser.
     *
     * @param searchString the search string
     * @return the SearchCriteria object corresponding to the search string.  The criteria will contain the
     * expression(s) built from the search string, but no search fields.  Any search field filters provided
     * in the search string will be ignored.
     * @throws SearchStringParseException if the expression cannot be built for any reason.
     */
    public static SearchCriteria buildSearchCriteria(final String searchString) throws SearchStringParseException {
        final SearchExpression expr = buildExpression(searchString);
        return new SearchCriteria(expr);
    }

    /**
     * Builds a SearchCriteria object from the given search string.  Provides an input
     * class that can retrieve the SearchFields for this SearchCriteria by name
     *
     * @param searchString the search string
     * @param provider     the input class that can retrieve the SearchFields for this
     *                     SearchCriteria by name
     * @return the SearchCriteria object corresponding to the search string
     * @throws SearchStringParseException if the input objects cannot be built into a SearchCriteria
     */
    public static SearchCriteria buildSearchCriteria(final String searchString, final Map<String, ? extends SearchField> provider)
            throws SearchStringParseException {
        return new SearchCriteria(buildExpression(searchString, provider));
    }

    /**
     * Builds a SearchExpression object from the given search string.  Provides an input
     * class that can retrieve the SearchFields for this expression by name.
     *
     * @param searchString the search string
     * @param provider     the input class that can retrieve the SearchFields for this
     *                     expression by name
     * @return the SearchExpression object corresponding to the search string.  If the search string
     * matches more than one expression, the returned expression will be a CompoundSearchExpression
     * @throws SearchStringParseException if the search string cannot be built into a SearchExpression
     */
    public static SearchExpression buildExpression(final String searchString, final Map<String, ? extends SearchField> provider)
            throws SearchStringParseException {

        // Each match is built on its own, so keywords such as OR only link terms inside the same
        // parenthesized group; a string with no match, such as whitespace only, yields a compound
        // of an empty list instead of an exception.
        final Matcher m = SEARCH_EXPRESSION_PATTERN.matcher(searchString);
        final List<SearchExpression> exprs = new ArrayList<SearchExpression>();
        while (m.find()) {
            // Group 1 is only set by the "+(" or "-(" form; otherwise the match gets SHOULD_OCCUR.
            final BooleanSearchOperator exprOp = getBooleanSearchOperator(m.group(1));

            final String fieldsStr = m.group(2);
            // Null when there is no field prefix; an unknown field name throws.
            final WeightedSearchField[] fieldArray = getSearchFields(fieldsStr, provider);

            String text = m.group(3);
            // Strips one pair of outer parentheses so the group's content is parsed as words:
            // "(foo bar)" becomes "foo bar".
            text = text.replaceAll("^\\((.*)\\)$", "$1");

            // fieldArray is WeightedSearchField[], so this resolves to the weighted overload,
            // which accepts a null array.
            final SearchExpression expr = buildExpression(text, exprOp, fieldArray);
            exprs.add(expr);
        }
        // A single match is returned unwrapped.
        if (exprs.size() == 1) {
            return exprs.get(0);
        }
        return new CompoundSearchExpression(exprs);
    }

    /**
     * Facilitates building of a single search expression using the given string but implementing
     * the given list of SearchFields.
     *
     * @param searchString the search string to use
     * @param operator     the boolean operator to use for this expression
     * @param fields       the fields to use for this expression
     * @return the SearchExpression implementing the given search string.  If the parser internally decides
     * that the search string needs to be multiple expressions, the returned expression will be a CompoundSearchExpression.
     * If there is only one expression, the method will return that expression.
     * @throws SearchStringParseException if the expression cannot be built for any reason
     */
    public static SearchExpression buildExpression(final String searchString,
            final BooleanSearchOperator operator, final SearchField... fields)
            throws SearchStringParseException {

        final WeightedSearchField[] weightedFields = convertToWeightedFields(fields);
        return buildExpression(searchString, operator, weightedFields);
    }

    /**
     * Convenience method that wraps the provided SearchFields in WeightedSearchFields
     * with default weight
     */
    private static WeightedSearchField[] convertToWeightedFields(final SearchField... fields) {
        // An empty varargs call gives an empty array; a null array throws NullPointerException.
        // Each field gets weight 1.0f and SHOULD_OCCUR.
        final WeightedSearchField[] weighted = new WeightedSearchField[fields.length];
        for (int i = 0; i < fields.length; i++) {
            weighted[i] = new WeightedSearchField(fields[i]);
        }
        return weighted;
    }

    /**
     * Facilitates building of a single search expression using the given string but implementing
     * the given list of WeightedSearchFields.
     *
     * @param searchString the search string.
     * @param operator     the boolean operator to use for this expression
     * @param fields       the weighted fields to use for this expression
     * @return a SearchExpression implementing the given search string.  If the parser internally decides
     * that the search string needs to be multiple expressions, the returned expression will be a CompoundSearchExpression.
     * If there is only one expression, the method will return that expression.
     * @throws SearchStringParseException if the expression cannot be built for any reason
     */
    public static SearchExpression buildExpression(final String searchString,
            final BooleanSearchOperator operator, final WeightedSearchField... fields)
            throws SearchStringParseException {

        final SearchExpression expr = buildExpression(searchString);
        // Replaces whatever operator the inner parse gave the top-level expression.
        expr.setBooleanOperator(operator);
        if (fields != null) {
            // Fields are attached to the top-level expression only, not to the sub-expressions of
            // a compound.
            for (WeightedSearchField field : fields) {
                expr.addSearchField(field);
            }
        }
        return expr;
    }

    /**
     * Builds a SearchExpression object from the given search string.  Does not
     * provide the SearchFields for this expression or to the parser.
     *
     * @param searchString the search string
     * @return the SearchExpression object corresponding to the search string.
     * The returned expression will not have any search fields.
     * Any search field filters provided in the search string will be ignored.
     * If the parser internally decides that the search string should be
     * multiple expressions, the returned expression will be a CompoundSearchExpression.
     * @throws SearchStringParseException if the search string cannot be built into a SearchExpression
     */
    public static SearchExpression buildExpression(final String searchString) throws SearchStringParseException {
        return new SearchExpressionBuilder(searchString).buildExpression();
    }

    /**
     * Parses a list such as "title;-body,2.5" into title (1.0, SHOULD_OCCUR) and body (2.5,
     * MUST_NOT_OCCUR). Characters the pattern cannot match are skipped, and a list yielding no
     * fields returns null, not an empty array.
     */
    private static WeightedSearchField[] getSearchFields(final String fieldsStr,
            final Map<String, ? extends SearchField> fields)
            throws SearchStringParseException {

        if (fieldsStr != null) {
            final List<WeightedSearchField> fieldList = new ArrayList<WeightedSearchField>();
            final Matcher fieldMatcher = SEARCH_FIELD_PATTERN.matcher(fieldsStr);

            while (fieldMatcher.find()) {
                final String fieldName = fieldMatcher.group(2);
                if (fieldName != null && fieldName.length() > 0) {
                    final SearchField field = fields.get(fieldName);
                    if (field != null) {
                        final BooleanSearchOperator fieldOp = getBooleanSearchOperator(fieldMatcher.group(1));

                        float weight = 1.0f;
                        final String weightStr = fieldMatcher.group(3);
                        if (weightStr != null) {
                            try {
                                // [\d.]+ also matches strings such as "1.2.3" or ".", which
                                // parseFloat rejects.
                                weight = Float.parseFloat(weightStr);
                            } catch (Exception e) {
                                throw new SearchStringParseException(SearchStringParseException.Type.ILLEGAL_FIELD_WEIGHT, e);
                            }
                        }
                        fieldList.add(new WeightedSearchField(field, weight, fieldOp));
                    } else {
                        // Every name must be a key of the provider map; one unknown name fails the
                        // whole parse.
                        throw new SearchStringParseException(SearchStringParseException.Type.UNKNOWN_SEARCH_FIELD);
                    }
                }
            }
            if (!fieldList.isEmpty()) {
                return fieldList.toArray(new WeightedSearchField[fieldList.size()]);
            }
        }
        return null;
    }

    /**
     * Anything other than a single '+' or '-', including null, means SHOULD_OCCUR.
     */
    private static BooleanSearchOperator getBooleanSearchOperator(final String opStr) {
        if (opStr != null && opStr.length() == 1) {
            final char opchar = opStr.charAt(0);
            switch (opchar) {
                case '+' :
                    return BooleanSearchOperator.MUST_OCCUR;
                case '-' :
                    return BooleanSearchOperator.MUST_NOT_OCCUR;
            }
        }
        return BooleanSearchOperator.SHOULD_OCCUR;
    }

    /**
     * One-shot state machine over the words of one string; its matcher is consumed, so
     * buildExpression runs once per instance. A word's expressions wait in iPendingExprs until the
     * next token shows whether an OR follows. iOrExpr collects the current OR chain, and iNegated
     * carries a NOT to the next searchable word.
     */
    private static class SearchExpressionBuilder {
        private static final Pattern SEARCH_TERM_PATTERN = Pattern.compile(SEARCH_TERM_REGEXP);
        private final Matcher iWordMatcher;
        private final List<SearchExpression> iSearchExprs = new ArrayList<SearchExpression>();
        private UnarySearchExpression[] iPendingExprs = null;
        private CompoundSearchExpression iOrExpr = null;
        private boolean iNegated = false;
        private boolean iAfterOr = false;
        /**
         * Chooses between the two errors when nothing searchable is found.
         */
        private boolean iFoundNonsearchableWord = false;

        private SearchExpressionBuilder(final String searchString) throws SearchStringParseException {
            // Null, empty and whitespace-only strings are rejected before any matching.
            if (searchString == null || searchString.trim().length() == 0) {
                throw new SearchStringParseException(SearchStringParseException.Type.EMPTY_SEARCH_STRING);
            }
            iWordMatcher = SEARCH_TERM_PATTERN.matcher(adjustSearchString(searchString));
        }

        /**
         * Clean up the incoming query by replacing Japanese full-width
         * spaces with ordinary spaces.
         *
         * @param searchString Original incoming search string
         * @return Modified search string
         */
        private static String adjustSearchString(final String searchString) {
            String adjustedString = searchString;

            // Java's \s does not include this character, so without the replacement words
            // separated by it would form one term.
            if (searchString.indexOf(JAPANESE_FULL_WIDTH_CHAR) > -1) {
                adjustedString = adjustedString.replace(JAPANESE_FULL_WIDTH_CHAR, ' ');
            }
            return adjustedString;
        }

        private SearchExpression buildExpression() throws SearchStringParseException {

            while (iWordMatcher.find()) {
                String word = iWordMatcher.group();

                if (word.equals(NOT)) {
                    iFoundNonsearchableWord = true;
                    iNegated = true;
                } else if (word.equals(OR)) {
                    handleOrKeyword();
                    iFoundNonsearchableWord = true;
                    iAfterOr = true;
                } else {
                    // NOT and OR state is reset only when the word produced an expression; dropped
                    // words such as AND, common words or punctuation-only tokens keep it, so in
                    // "NOT the cat" the NOT applies to "cat".
                    final boolean foundWord = handleSearchWord(word);
                    if (foundWord) {
                        iNegated = false;
                        iAfterOr = false;
                    }
                }
            }

            // Commits the last pending word and any open OR chain.
            addPendingExpressions();

            if (iSearchExprs.isEmpty()) {
                // "the" or "NOT" alone give NO_SEARCHABLE_WORDS; input whose tokens all clean up
                // to nothing, such as "--", gives TOO_FEW_CHARS.
                final SearchStringParseException.Type reason =
                        iFoundNonsearchableWord
                        ? SearchStringParseException.Type.NO_SEARCHABLE_WORDS
                        : SearchStringParseException.Type.TOO_FEW_CHARS;
                throw new SearchStringParseException(reason);
            }

            if (iSearchExprs.size() == 1) {
                return iSearchExprs.get(0);
            }
            return new CompoundSearchExpression(iSearchExprs);
        }

        /*
         * Set up an OR statement. The first term after an OR keyword gets
         * swept up in this OR along with any other terms directly linked by
         * an OR keyword.
         */
        private void handleOrKeyword() {
            // If this is the first occurrence of OR, initialize the 
            // OR expression. 
            if (iOrExpr == null) {
                iOrExpr = new CompoundSearchExpression();
            }

            // If there is a pending expression, move it into the OR expression.
            if (iPendingExprs != null) {
                // Make it optional within the OR, unless a NOT before it excludes it.
                for (UnarySearchExpression pendingExpr : iPendingExprs) {
                    if (pendingExpr.getBooleanOperator() != BooleanSearchOperator.MUST_NOT_OCCUR) {
                        pendingExpr.setBooleanOperator(BooleanSearchOperator.SHOULD_OCCUR);
                    }
                    iOrExpr.addExpression(pendingExpr);
                }
                // Cleared so addPendingExpressions does not add these expressions a second time.
                iPendingExprs = null;
            }
        }

        /*
         * Add a search term to whichever expression it belongs to.
         */
        private boolean handleSearchWord(final String word) throws SearchStringParseException {
            // drop things we don't want to search on: AND and ineligible 
            // words like "the", "a", "of"
            if (word.equals(AND) || sCommonWords.contains(word.toLowerCase(Locale.ENGLISH))) {
                iFoundNonsearchableWord = true;
                return false;
            }

            // If we're not continuing an OR chain, set aside the word
            // until we know whether it joins an OR.
            if (!iAfterOr) {
                // Must run before iPendingExprs is replaced, or the previous word and any finished
                // OR chain would be lost; this also keeps input order.
                addPendingExpressions();
                iPendingExprs = buildUnaryExpressions(word);
                // A word that cleans up to nothing returns false, leaving NOT and OR state in
                // place.
                return iPendingExprs != null;
            }
            // If we're continuing an OR chain, add the word to the chain's
            // compound OR expression. 
            return handleSearchWordAfterOr(word);
        }

        private boolean handleSearchWordAfterOr(final String word) throws SearchStringParseException {
            if (iOrExpr != null) {
                final UnarySearchExpression[] exprs = buildUnaryExpressions(word);
                if (exprs == null) {
                    return false;
                }
                for (UnarySearchExpression expr : exprs) {
                    // A NOT directly before a word in an OR chain excludes it; other chain members
                    // stay optional.
                    BooleanSearchOperator operator = iNegated
                                                     ? BooleanSearchOperator.MUST_NOT_OCCUR
                                                     : BooleanSearchOperator.SHOULD_OCCUR;
                    expr.setBooleanOperator(operator);
                    iOrExpr.addExpression(expr);
                }
                iPendingExprs = null;
                return true;
            }
            return false;
        }

        /*
         * This method is called when we are no longer dealing with a
         * continuous chain of OR terms. Any finished OR expression and the
         * pending expressions are added to the list of search expressions.
         */
        private void addPendingExpressions() {
            // An OR with nothing collected, as in "OR" alone, is discarded. A chain is MUST_OCCUR
            // overall, so at least one alternative must match, e.g. "a OR b c" gives (a|b)
            // required plus c required.
            if (iOrExpr != null && !iOrExpr.getExpressions().isEmpty()) {
                iOrExpr.setBooleanOperator(BooleanSearchOperator.MUST_OCCUR);
                iSearchExprs.add(iOrExpr);
                // Reset so the next OR keyword starts a new chain.
                iOrExpr = null;
            }
            if (iPendingExprs != null) {
                // iPendingExprs is not cleared here; handleSearchWord reassigns it immediately
                // after, and the final call in buildExpression is the last use.
                iSearchExprs.addAll(Arrays.asList(iPendingExprs));
            }
        }

        /* 
         * Many of the input checks that the parser performs are carried out in this method.
         */
        private UnarySearchExpression[] buildUnaryExpressions(final String expr) throws SearchStringParseException {
            BooleanSearchOperator operator =
                    iNegated ? BooleanSearchOperator.MUST_NOT_OCCUR
                    : BooleanSearchOperator.MUST_OCCUR;

            String correctedExpr = expr;

            // Length over 1 keeps a lone quote character from counting as a pair.
            if (correctedExpr.length() > 1 && correctedExpr.startsWith("\"") && correctedExpr.endsWith("\"")) {
                if (correctedExpr.indexOf('*') > -1) {
                    throw new SearchStringParseException(SearchStringParseException.Type.WILDCARD_IN_EXACT_PHRASE);
                }
                correctedExpr = correctedExpr.substring(1, correctedExpr.length() - 1);
            }
            // Any quote left over is unbalanced, e.g. "abc or ab"c.
            if (correctedExpr.indexOf('\"') > -1) {
                throw new SearchStringParseException(SearchStringParseException.Type.MISMATCHED_QUOTES);
            }
            // need to replace non-char, non-digit, non-asterisk with spaces, so that "these-words"
            // will match "these words"
            correctedExpr = correctedExpr.replaceAll("[^\\p{L}\\p{N}\\*]+", " ").trim();
            if (correctedExpr.length() == 0) {
                // Null means nothing searchable remained; callers treat it as no expression.
                return null;
            }
            // Several words after cleanup, as in "these-words", become one exact phrase. With an
            // asterisk present, each word is built separately instead, since quoted wildcards were
            // already rejected.
            if (correctedExpr.indexOf(' ') > -1) {
                if (correctedExpr.indexOf('*') > -1) {
                    final String[] subExprs = correctedExpr.split("\\s");
                    final UnarySearchExpression[] exprs = new UnarySearchExpression[subExprs.length];
                    for (int i = 0; i < subExprs.length; i++) {
                        // Taking [0] is sound because each piece is non-empty and has no spaces,
                        // so the call returns one expression or throws.
                        exprs[i] = buildUnaryExpressions(subExprs[i])[0];
                    }
                    return exprs;
                }
                return new UnarySearchExpression[]{new ExactPhraseSearchExpression(correctedExpr, operator)};
            } else if (correctedExpr.indexOf('*') > -1) {
                UnarySearchExpression wildcardExpr = handleWildcardExpression(correctedExpr, operator);
                return new UnarySearchExpression[]{wildcardExpr};
            } else {
                return new UnarySearchExpression[]{new SimpleSearchExpression(correctedExpr, operator)};
            }
        }

        /* 
         * Search words beginning with * are not allowed, and a word needs at
         * least two non-wildcard characters. A single trailing asterisk makes
         * a partial word expression; any other use of the asterisk makes a
         * wildcard expression.
         * Examples (true = OK):
         *     computer*: true
         *     comp*uter*: true
         *     comp*uter: true
         *     c*o*m*p*u*t*e*r: true
         *     a*c*d: true
         *     a*: false
         *     *computer: false
         *     *: false
         */
        private static UnarySearchExpression handleWildcardExpression(final String expr, final BooleanSearchOperator operator)
                throws SearchStringParseException {
            final char wildcardChar = '*';

            if (expr.charAt(0) == wildcardChar) {
                throw new SearchStringParseException(SearchStringParseException.Type.STARTS_WITH_WILDCARD);
            }
            // Needs at least two non-asterisk characters, each followed by any number of
            // asterisks: "ab*" passes and "a*" fails.
            if (!expr.matches("([^" + wildcardChar + "]\\" + wildcardChar + "*){2,}")) {
                throw new SearchStringParseException(SearchStringParseException.Type.TOO_FEW_NONWILDCARD_CHARS);
            }
            // Only the first asterisk is located, so this holds only when the single asterisk is
            // last: "computer*" (length 9, '*' at 8) gives partial word "computer", while "comp**"
            // becomes a wildcard expression.
            if (expr.indexOf(wildcardChar) == expr.length() - 1) {
                final String partialWord = expr.substring(0, expr.length() - 1);
                return new PartialWordSearchExpression(partialWord, operator);
            } else {
                return new WildcardSearchExpression(expr, operator);
            }
        }

    }
}
