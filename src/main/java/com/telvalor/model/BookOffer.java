/*
 * Plain data holder for one seller's offer on a book, including its price fields.
 */
package com.telvalor.model;

public class BookOffer {
	public String Currency;
	public String Store;
	public int Price;
	public int primePrice;
	public int isElegibleforFreeShipping;
	public String url;
	public String Condition;
}
