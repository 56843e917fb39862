package com.privotra.thetachat.widget;

/** For adding search text from this object */
public interface ISearchableObj {
	/**
	 * Text to match against a search query.
	 */
	String getSearchableData();
}
