package com.mathworks.search;

/**
 * An interface for a search field
 */
public interface SearchField {

	/**
	 * 
	 * @return the field name
	 */
	String getFieldName();
	
	/**
	 * 
	 * @return true if the field is indexed 
	 */
	boolean isIndexed();
	
	/**
	 * 
	 * @return true if the value is stored
	 */
	boolean isStored();
	
	/**
	 * 
	 * @return true if analyzed
	 */
	boolean isAnalyzed();
	
}
