package com.mathworks.search;

/**
 * Criteria for a search, holding the top level search expression.
 */
public class SearchCriteria {


    private String[] fProducts;
    private SearchExpression fExpression;
    private boolean fUseProductFilter = true;
    /**
     * Zero or less means every hit.
     */
    private int fMaxResults = 0;

    /**
     * Constructor for SearchCriteria.
     */
    public SearchCriteria(final SearchExpression expression) {
        fExpression = expression;
    }

    /**
     * Retrieves the top level search expression
     * @return the top level expression
     */
	public SearchExpression getExpression() {
	    return fExpression;
	}

    /**
     * @return how many of the best hits a search gives; zero or less means every hit.
     */
    public int getMaxResults() {
        return fMaxResults;
    }

    public void setMaxResults(final int maxResults) {
        fMaxResults = maxResults;
    }

    /**
     * Products are joined first and the prefix inserted at index 0 afterwards, so the comma check
     * sees only product text, e.g. {"a","b"} gives "Products: [a,b] " before the expression.
     */
    public String toString() {
        final StringBuilder s = new StringBuilder();
        if (fProducts != null) {
            for (String prod : fProducts) {
                if (s.length() > 0) {
                    s.append(',');
                }
                s.append(prod);
            }
            s.insert(0, "Products: [");
            s.append("] ");
        }
        // Requires a non-null expression; the constructor does not check it.
        s.append(fExpression.toString());
        return s.toString();
    }
}
