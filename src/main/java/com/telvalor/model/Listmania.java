/*
 * Holds one user-made book list and passes it between Android components as a Parcelable. The
 * private Parcel constructor reads the values back in the sequence writeToParcel writes them.
 */
package com.telvalor.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Listmania implements Parcelable{
	public String nodeid;
	public String type;
	public String description;
	public String Title;
	public String owner;
	public String ownerUrl;
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes nodeid, Title, description, owner, ownerUrl and type in that order, which is not the
	 * field declaration order. The private constructor must read exactly the same sequence.
	 */
	@Override
	public void writeToParcel(Parcel out, int flag) {
		out.writeString(this.nodeid);
		out.writeString(this.Title);
		out.writeString(this.description);
		out.writeString(this.owner);
		out.writeString(this.ownerUrl);
		out.writeString(this.type);
  }

	public static final Parcelable.Creator<Listmania> CREATOR
	= new Parcelable.Creator<Listmania>() {
		public Listmania createFromParcel(Parcel in) {
			return new Listmania(in);
		}

		public Listmania[] newArray(int size) {
			return new Listmania[size];
		}
	};

	private Listmania(Parcel in) {
		this.nodeid = in.readString();
		this.Title = in.readString();
		this.description = in.readString();
		this.owner = in.readString();
		this.ownerUrl= in.readString();
		this.type = in.readString();

	}

	/**
	 * Lets callers create an empty list and then fill the public fields directly.
	 */
	public Listmania() {
	}
}
