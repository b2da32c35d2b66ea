package org.taptwo.android.widget;

/**
 * Gives the title of each page of a ViewFlow.
 */
public interface TitleProvider {
	String getTitle(int position);
}
