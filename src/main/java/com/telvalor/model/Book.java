/*
 * Holds one book's catalogue text, image links, ratings, prices, offers and reviews, and lets it
 * travel between Android components as a Parcelable. Only the text fields, the two ratings and the
 * best-price fields travel through a parcel. getLocale derives a store domain suffix from
 * DetailPageURL.
 */
package com.telvalor.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

public class Book implements Parcelable{
	
	/**
	 * The deal and lowest-price fields, both dates and the two lists below are not written to a
	 * parcel, so a copy rebuilt through CREATOR has zeros, nulls and empty lists in them.
	 */
	public int dealOriginalPrice;
	public int dealPrice;
	public Date dealDate;
	public int lowestPrice;
	public Date lowestPriceFound;
	/**
	 * Created empty with each instance, so callers can add entries without a null check.
	 */
	public ArrayList<Review> Reviews = new ArrayList<Review>();
	public ArrayList<BookOffer> Offers = new ArrayList<BookOffer>();
	public int RatingNumber;
	public String ListPriceFormatted;
	public String Title;
	public String ASINType;
	public String MediumImageURL;
	public String Binding;
	public String ListPrice;
	public String DetailPageURL;
	public String LargeImageURL;
	public String Author;
	public String SmallImageURL;
	public String ASIN;
	public String editorialReview;
	public int Rating;
	public String ListPriceCurrency;
	public String ISBN;
	public String reviewURL;
	public String listComment;
	
	public int bestprice;
	public String bestpricecondition;
	public String bestpricecurrency;
	public String bestpricestore;
	public String bestpricefreeshipping;
	public String bestpriceurl;

	/**
	 * Searches DetailPageURL for each domain followed by a slash, in the fixed order shown, and
	 * returns the first match. A URL containing '.co.uk/' gives '.co.uk', and one matching none of
	 * them gives '.com'. A match counts only at an index above zero, and a null DetailPageURL
	 * throws NullPointerException.
	 */
	public String getLocale()
	{
		return DetailPageURL.indexOf(".com/")>0? ".com" :  
			DetailPageURL.indexOf(".ca/")>0? ".ca" :DetailPageURL.indexOf(".fr/")>0? ".fr" :
			DetailPageURL.indexOf(".de/")>0? ".de":DetailPageURL.indexOf(".co.uk/")>0? ".co.uk":
			DetailPageURL.indexOf(".ja/")>0? ".ja":	 DetailPageURL.indexOf(".it/")>0? ".it": 
			DetailPageURL.indexOf(".es/")>0? ".es": ".com";  
	}
	
	/**
	 * Android calls this to rebuild a Book, or an array of them, from a parcel.
	 */
	public static final Parcelable.Creator<Book> CREATOR
	= new Parcelable.Creator<Book>() {
		public Book createFromParcel(Parcel in) {
			return new Book(in);
		}

		public Book[] newArray(int size) {
			return new Book[size];
		}
	};

	/**
	 * Reads the values back in exactly the order and types that writeToParcel writes them;
	 * changing one method without the other shifts every later field.
	 */
	private Book(Parcel in) {
		this.RatingNumber = in.readInt();
		this.ListPriceFormatted = in.readString();
		this.Title = in.readString();
		this.ASINType = in.readString();
		this.MediumImageURL = in.readString();
		this.Binding = in.readString();
		this.ListPrice = in.readString();
		this.DetailPageURL = in.readString();
		this.LargeImageURL = in.readString();
		this.Author = in.readString();
		this.SmallImageURL = in.readString();
		this.ASIN = in.readString();
		this.editorialReview = in.readString();
		this.Rating = in.readInt();
		this.ListPriceCurrency = in.readString();
		this.ISBN = in.readString();
		this.reviewURL = in.readString();
		this.listComment = in.readString();
		this.bestprice = in.readInt();
		this.bestpricecondition = in.readString();
		this.bestpricecurrency = in.readString();
		this.bestpricestore = in.readString();
		this.bestpricefreeshipping = in.readString();
		this.bestpriceurl = in.readString();
	}

	public Book()
	{
		
	}
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flag) {
		out.writeInt(this.RatingNumber);
		out.writeString(this.ListPriceFormatted);
		out.writeString(this.Title);
		out.writeString(this.ASINType);
		out.writeString(this.MediumImageURL);
		out.writeString(this.Binding);
		out.writeString(this.ListPrice);
		out.writeString(this.DetailPageURL);
		out.writeString(this.LargeImageURL);
		out.writeString(this.Author);
		out.writeString(this.SmallImageURL);
		out.writeString(this.ASIN);
		out.writeString(this.editorialReview);
		out.writeInt(this.Rating);
		out.writeString(this.ListPriceCurrency);
		out.writeString(this.ISBN);
		out.writeString(this.reviewURL);
		out.writeString(this.listComment);
		out.writeInt(this.bestprice);
		out.writeString(this.bestpricecondition);
		out.writeString(this.bestpricecurrency);
		out.writeString(this.bestpricestore);
		out.writeString(this.bestpricefreeshipping);
		out.writeString(this.bestpriceurl);
	}
}
