package com.mathworks.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Superclass for convenience for all other types of search expressions.  Should not be directly
 * subclassed - use UnarySearchExpression or CompoundSearchExpression instead.
 */
public abstract class SearchExpression implements Visitable {
	
	/**
	 * Stays null until the first field is added, which is why getSearchFields can return null
	 * instead of an empty collection.
	 */
	private List<WeightedSearchField> fSearchFields;
	/**
	 * Default used by the no-argument constructor.
	 */
	private BooleanSearchOperator fOperator = BooleanSearchOperator.MUST_OCCUR;
	
	protected SearchExpression() {
	}
	
	protected SearchExpression(BooleanSearchOperator operator) {
		fOperator = operator;
	}
	
	/**
	 * Add a search field to this expression.
	 * @param field the field to search on
	 * @return this expression
	 */
	public SearchExpression addSearchField(final SearchField field) {
		// The two-argument WeightedSearchField constructor gives the field SHOULD_OCCUR, not this
		// expression's operator.
		return addSearchField(new WeightedSearchField(field, 1.0f));
	}
	
	/**
	 * Add a weighted search field to this expression.
	 * @param field the field to search on
	 * @return this expression
	 */
	public SearchExpression addSearchField(final WeightedSearchField field) {
		if (fSearchFields == null) {
			fSearchFields = new ArrayList<WeightedSearchField>();
		}
		fSearchFields.add(field);
		return this;
	}
	
	/**
	 * Gets the fields to search.  Does not recurse through sub-expressions, if any; for
	 * that, use the visitor interface.
	 * @return a collection of weighted search fields if there are any,
	 * or null if there are none
	 */
	public Collection<WeightedSearchField> getSearchFields() {
		if (fSearchFields != null) {
			return Collections.unmodifiableCollection(fSearchFields);
		}
		return null;
	}
	
	/**
	 * Sets the baseline boolean operator to use for this expression.
	 * @param operator the operator to use.
	 */
	public void setBooleanOperator(BooleanSearchOperator operator) {
		fOperator = operator;
	}
	
	/**
	 * Gets the baseline boolean operator to use for this expression.
	 * @return the operator to use.
	 */
	public BooleanSearchOperator getBooleanOperator() {
		return fOperator;
	}
	
	/**
	 * Format is names joined by ';', a weight only when it differs from 1.0f, then one trailing
	 * ':'; e.g. title (1.0) and body (2.5) give "title;body,2.5:". No fields give "".
	 */
	final protected String getFieldString() {
		final StringBuilder s = new StringBuilder();
		if (fSearchFields != null) {
			for (WeightedSearchField field : fSearchFields) {
				if (s.length() > 0) {
					s.append(';');
				}
				s.append(field.getFieldName());
				if (field.getWeight() != 1.0f) {
					s.append(',').append(String.valueOf(field.getWeight()));
				}
			}
			s.append(':');
		}
		return s.toString();
	}
	
	final protected String getOperatorString() {
		// The operator must not be null here, since switching on a null enum throws
		// NullPointerException; SHOULD_OCCUR has no prefix.
		switch (fOperator) {
			case MUST_NOT_OCCUR :
				return "-";
			case MUST_OCCUR :
				return "+";
			default :
				return "";
		}
	}
}
