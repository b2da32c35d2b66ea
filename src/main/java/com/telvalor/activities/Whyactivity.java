/*
 * Subclasses BooksActivity without adding or overriding anything, so it behaves identically.
 */
package com.telvalor.activities;

public class Whyactivity extends BooksActivity {

	
	
}// end class
