/*
 * Callbacks reporting finished requests: a generic list, a page of books with its page count,
 * best-seller categories, or a raw string.
 */
package com.telvalor.utils;

import com.telvalor.model.BestSellerCategory;
import com.telvalor.model.Book;

import java.util.ArrayList;
import java.util.List;

public interface IRequestListener {
	
	<T> void onComplete(final List<T> list);
	
	void onComplete(final ArrayList<Book> list, final int Pages);
	
	void onCompleteBestSellers(final ArrayList<BestSellerCategory> list);

	<T> void onComplete(final String response);

}
