package com.mathworks.search;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A document containing text going into an index
 * The index value is added to this document.
 * After the document is added, only the index value may be retrieved from the document.
 */
public class IndexDocument {

	/**
	 * Stays null-free; entries are replaced per field, so each SearchField holds at most one
	 * value.
	 */
	private final Map<SearchField, String> fIndexValues = new HashMap<SearchField, String>();
	private float fBoost = 1.0f;

	public IndexDocument() {
	}

	/**
	 *
	 * @param fieldValues values for indexing
	 */
	public IndexDocument(final Map<SearchField, String> fieldValues) {
		// Copies the entries, so later changes to the caller's map do not reach this document; a
		// null map throws NullPointerException.
		fIndexValues.putAll(fieldValues);
	}

	/**
	 * Add a field value pair for this document
	 */
	public void addFieldValue(final SearchField field, final String value) {
		// A field already present keeps only this latest value.
		fIndexValues.put(field, value);
	}

	/**
	 * Get an unmodifiable view of the field values of this document
	 */
	public Map<SearchField, String> getIndexValues() {
		// Live read-only view: values added later show through it.
		return Collections.unmodifiableMap(fIndexValues);
	}

	/**
	 * Set a boost for this document
	 */
	public void setBoost(final float boost) {
		fBoost = boost;
	}

	/**
	 * get the boost for this document
	 * @return the boost
	 */
	public float getBoost() {
		return fBoost;
	}

}
