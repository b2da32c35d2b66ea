/*
 * Holds string constants, including the HTTPS base URI of the backend API.
 */
package com.telvalor;

public class URIConstants {
	public static final String kindle ="";
	public static final String BASEURI ="https://api.example/deploy3";

}
