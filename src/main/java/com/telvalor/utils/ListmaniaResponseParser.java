/*
 * getListmania is a thin adapter. It hands the stream to the inherited getBBLists and returns that
 * list as it is.
 */
package com.telvalor.utils;

import com.telvalor.model.Listmania;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Parses list responses into Listmania objects. The user's own lists and a list search answer in
 * the same //list format, which ListResponseParse.getBBLists reads.
 */
public class ListmaniaResponseParser extends ListResponseParse {

	public ArrayList<Listmania> getListmania(InputStream response) {
		return getBBLists(response);
	}
}
