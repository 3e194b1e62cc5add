/*
 * Wraps another SearchField, passing the name and the indexed, stored and analyzed flags through
 * to it, and adds a weight and a boolean operator of its own. The search string parser builds
 * these from field names, optional weights and +/- prefixes.
 */
package com.mathworks.search;

public class WeightedSearchField implements SearchField {

    private SearchField fField;
    private float fWeight;
    private BooleanSearchOperator fOperator;

    public WeightedSearchField(final SearchField field) {
        // Weight 1.0 with SHOULD_OCCUR is the default used when plain SearchFields are converted;
        // SearchExpression's field string leaves out a weight of exactly 1.0.
        this(field, 1.0f, BooleanSearchOperator.SHOULD_OCCUR);
    }

    public WeightedSearchField(final SearchField field, final float weight) {
        this(field, weight, BooleanSearchOperator.SHOULD_OCCUR);
    }

    public WeightedSearchField(final SearchField field, final BooleanSearchOperator operator) {
        this(field, 1.0f, operator);
    }

    public WeightedSearchField(final SearchField field, final float weight, final BooleanSearchOperator operator) {
        fField = field;
        fWeight = weight;
        fOperator = operator;
    }

    public String getFieldName() {
        return fField.getFieldName();
    }

    /**
     * @see com.mathworks.search.SearchField#isIndexed()
     */
    public boolean isIndexed() {
        return fField.isIndexed();

    }

    /**
     * @see com.mathworks.search.SearchField#isStored()
     */
    public boolean isStored() {
        return fField.isStored();

    }

    /**
     * @see com.mathworks.search.SearchField#isAnalyzed()
     */
    public boolean isAnalyzed() {
        return fField.isAnalyzed();
    }

    public float getWeight() {
        return fWeight;
    }

    public BooleanSearchOperator getBooleanOperator() {
        return fOperator;
    }

    public SearchField getSearchField() {
        return fField;
    }

    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // A null operator makes this switch throw NullPointerException, because the constructors
        // do not check it.
        switch (fOperator) {
            case MUST_OCCUR :
                sb.append("+(");
                break;
            case MUST_NOT_OCCUR :
                sb.append("-(");
                break;
            case SHOULD_OCCUR :
                sb.append("(");
                break;
        }
        // For example, MUST_OCCUR with weight 2.5 renders as "+(" plus the wrapped field's
        // toString plus ":2.5)".
        sb.append(fField.toString()).append(':').append(fWeight).append(')');
        return sb.toString();
    }
}
