package com.telvalor.model;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;

/**
 * Keeps three string sets in static fields. Each set is loaded lazily from its own private file
 * and the whole set is rewritten after every change, the wish list not while its file cannot be read.
 */
public class ListsModel {
	private static ListsModel mSelf = null;
	private static HashSet<String> wishlist;
	private static HashSet<String> booklist;
	private static HashSet<String> listWishList;
	/**
	 * True while the wish-list file exists but could not be read. The file is then read again on
	 * the next use and not replaced, so that its entries are not lost, until the list is cleaned.
	 */
	private static boolean wishlistUnread = false;

	public static final String PREFS_NAME = "BBPrefsFile";
	private static Context mContext=null;

	/**
	 * Must be called before any static method, because every file access goes through mContext.
	 * Each call replaces the stored context with the latest one.
	 */
	public static ListsModel getInstance(Context context){
		
		if( mSelf == null)
			mSelf = new ListsModel();
		
		mContext = context;
		
		return mSelf;

	}
		
	/**
	 * Loads the set on first use and starts with an empty set when the file is absent or
	 * unreadable; an unreadable file is tried again on each use. Always returns true.
	 */
	private static boolean getWishList() {
		if ( wishlist == null || wishlistUnread ) {
			ListsModel.deserializeWishList();
			if ( wishlist == null )
				wishlist = new HashSet<String>();
		}
	
		return true;
	}

	public static void addToWishList(String asin) {
		
		ListsModel.getWishList();
		
		// Adding an asin that is already present leaves the set unchanged, but the file is
		// rewritten anyway.
		ListsModel.wishlist.add(asin);
		
		ListsModel.serializeWishList();
	}
	
	public static void removeWishList(String asin) {
		
		ListsModel.getWishList();
		
		ListsModel.wishlist.remove(asin);
		
		ListsModel.serializeWishList();
	}
	
	public static void cleanWishList() {
		
		ListsModel.getWishList();
		
		ListsModel.wishlist.clear();
		wishlistUnread = false;
		
		ListsModel.serializeWishList();
	}
	
	public static boolean  ExistsWishList (String asin){
		
		ListsModel.getWishList();
		return ListsModel.wishlist.contains(asin);
	}

	
	/**
	 * Replaces the whole file, unless it could not be read. Write errors are silently ignored, so
	 * the in-memory set and the file can disagree after a failure.
	 */
	private static void serializeWishList (){
		if (wishlistUnread)
			return;
		try {
			FileOutputStream fos = ListsModel.mContext.openFileOutput("wishlists", Context.MODE_PRIVATE );
	         ObjectOutputStream oos = new ObjectOutputStream(fos);
	         oos.writeObject(ListsModel.wishlist);
	         oos.close();
	     } catch(FileNotFoundException e) {
	     } catch(IOException e) {
	     }	
	}

	/**
	 * Leaves wishlist as it was when the file is absent or reading fails; a file that exists but
	 * cannot be read sets wishlistUnread.
	 */
	private static void deserializeWishList(){
		try {
			File file = ListsModel.mContext.getFileStreamPath("wishlists");
		
			if (file.exists()) {
				wishlistUnread = true;
				FileInputStream fis = ListsModel.mContext.openFileInput("wishlists");
				ObjectInputStream ois = new ObjectInputStream(fis);
				// The file must hold a serialized HashSet<String>. Runtime exceptions other than
				// the caught types reach the caller.
				wishlist = (HashSet<String>) ois.readObject();
				wishlistUnread = false;
				ois.close();
			}
		} catch(FileNotFoundException e1){
			e1.printStackTrace();
		} catch(IOException e2) {
			e2.printStackTrace();
		} catch(ClassNotFoundException e3) {
			e3.printStackTrace();
		}
	}
	
	private static boolean getBookList() {
		if ( ListsModel.booklist == null ) {
			ListsModel.deserializeBookList();
			if ( ListsModel.booklist == null )
				ListsModel.booklist = new HashSet<String>();
		}
		return true;
	}

	public static void addToBookList(String asin) {
		
		ListsModel.getBookList();
		
		ListsModel.booklist.add(asin);
		
		ListsModel.serializeBookList();
	}
	
	public static void removeBookList(String asin) {
		
		ListsModel.getBookList();
		
		ListsModel.booklist.remove(asin);
		
		ListsModel.serializeBookList();
	}
	
	public static void cleanBookList() {
		
		ListsModel.getBookList();
		
		ListsModel.booklist.clear();
		
		ListsModel.serializeBookList();
	}
	
	public static boolean  ExistsBookList (String asin){
		
		ListsModel.getBookList();
		return ListsModel.booklist.contains(asin);
	}
	
	/**
	 * Replaces the whole file; errors are only printed, so the in-memory set stays ahead of the
	 * file after a failure.
	 */
	private static void serializeBookList (){
		try {
			FileOutputStream fos = ListsModel.mContext.openFileOutput("booklists", Context.MODE_PRIVATE );
	        ObjectOutputStream oos = new ObjectOutputStream(fos);
	        oos.writeObject( ListsModel.booklist );
	        oos.close();
	     } catch(FileNotFoundException e) {
	    	 e.printStackTrace();
	     } catch(IOException e) {
	    	 e.printStackTrace();
	     }	
	}

	/**
	 * Unlike the other two loaders, this one also catches any other Exception, so a malformed file
	 * yields an empty list.
	 */
	private static void deserializeBookList(){
		try {
			File file = ListsModel.mContext.getFileStreamPath("booklists");
		
			if (file.exists()) {
				FileInputStream fis = ListsModel.mContext.openFileInput("booklists");
				ObjectInputStream ois = new ObjectInputStream(fis);
				ListsModel.booklist = (HashSet<String>) ois.readObject();
				ois.close();
			}
		} catch(FileNotFoundException e1){
			e1.printStackTrace();
		} catch(IOException e2) {
			e2.printStackTrace();
		} catch(ClassNotFoundException e3) {
			e3.printStackTrace();
		}
		  catch(Exception e3) {
				e3.printStackTrace();
		}
	}
	
	public static void addToListWishList(String listid) {
		
		ListsModel.getListWishList();
		
		ListsModel.listWishList.add(listid);
		
		ListsModel.serializeListWishList();
	}
	
	public static void removeListWishList(String listid) {
		
		ListsModel.getListWishList();
		
		ListsModel.listWishList.remove(listid);
		
		ListsModel.serializeListWishList();
	}
	
	public static void cleanListWishList() {
		
		ListsModel.getListWishList();
		
		ListsModel.listWishList.clear();
		
		ListsModel.serializeListWishList();
	}
	
	public static boolean  ExistsListWishList (String listid){
		
		ListsModel.getListWishList();
		return ListsModel.listWishList.contains(listid);
	}
	
	
	private static void serializeListWishList (){
		try {
			FileOutputStream fos = ListsModel.mContext.openFileOutput("listwishlists", Context.MODE_PRIVATE );
	        ObjectOutputStream oos = new ObjectOutputStream(fos);
	        oos.writeObject( ListsModel.listWishList );
	        oos.close();
	     } catch(FileNotFoundException e) {
	    	 e.printStackTrace();
	     } catch(IOException e) {
	    	 e.printStackTrace();
	     }	
	}
	
	/**
	 * Same lazy load as getWishList, using the "listwishlists" file.
	 */
	private static boolean getListWishList() {
		if ( ListsModel.listWishList == null ) {
			ListsModel.deserializeListWishList();
			if ( ListsModel.listWishList == null )
				ListsModel.listWishList = new HashSet<String>();
		}
		return true;
	}

	private static void deserializeListWishList(){
		try {
			File file = ListsModel.mContext.getFileStreamPath("listwishlists");
		
			if (file.exists()) {
				FileInputStream fis = ListsModel.mContext.openFileInput("listwishlists");
				ObjectInputStream ois = new ObjectInputStream(fis);
				ListsModel.listWishList = (HashSet<String>) ois.readObject();
				ois.close();
			}
		} catch(FileNotFoundException e1){
			e1.printStackTrace();
		} catch(IOException e2) {
			e2.printStackTrace();
		} catch(ClassNotFoundException e3) {
			e3.printStackTrace();
		}
	}
}
