/*
 * Plain data holder with public, unchecked fields, and totalItems may be null. The class name
 * shadows java.util.List wherever both are imported, so one of them must be written out in full.
 */
package com.telvalor.model;

/**
 * Holder for one of the user's Amazon wish lists found for an e-mail address.
 */
public class List {
	public String listId;
	public Integer totalItems;
	public String ListName;
	public String owner;
	public String ownerUrl;
	public String type;
}
