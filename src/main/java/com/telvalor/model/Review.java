/*
 * Plain data holder for one reader review, with both a text and an integer rating.
 */
package com.telvalor.model;

public class Review {
	public String url;
	public String rating;
	public String usefull;
	public String Username;
	public int irating;
	public String Content;
	public String country;
}
