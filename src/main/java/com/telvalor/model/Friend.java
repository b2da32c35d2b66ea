/*
 * Plain data holder for one friend, with public fields and no checks, so either field may be null.
 */
package com.telvalor.model;

/**
 * Holder for one friend: display name and picture URL.
 */
public class Friend {
	public String name;
	public String picture;
}
