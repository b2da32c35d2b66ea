/*
 * Plain data holder for one best-seller category entry, filled field by field.
 */
package com.telvalor.model;

public class BestSellerCategory {
	public String name;
	public String nodeid;
	public int    nodetype;
}
