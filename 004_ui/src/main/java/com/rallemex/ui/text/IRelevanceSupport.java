package com.rallemex.ui.text;

/**
 * A completion proposal with a relevance used for sorting (higher first).
 */
public interface IRelevanceSupport {

	int getRelevance();

	void setRelevance(int relevance);
}
