/*
 * A named, parcelable query condition that turns into a selection fragment with one "?"
 * placeholder for its argument, but only while enabled. The parcel constructor reads the fields in
 * exactly the order writeToParcel writes them: id, name, enabled as an int, op, arg.
 */
package com.dradera.core;

import android.os.Parcel;
import android.os.Parcelable;

public class Filter implements Parcelable {
	boolean enabled;
	int id;
	String name;
	int op;
	String arg;

	/**
	 * Operator codes stored in op; getQueryString maps NONE and EQUAL to "=".
	 */
	public static final int OPERATOR_NONE = 0;
	public static final int OPERATOR_EQUAL = 1;
	public static final int OPERATOR_LESS = 2;
	public static final int OPERATOR_GREATER = 3;

	/**
	 * Filters start disabled, so getQueryString gives null until enabled is set.
	 */
	public Filter(int id, String name) {
		this.enabled = false;
		this.id = id;
		this.name = name;
		this.op = Filter.OPERATOR_NONE;
		this.arg = null;
	}

	public Filter(int id, String name, int op, String arg) {
		this.enabled = false;
		this.id = id;
		this.name = name;
		this.op = op;
		this.arg = arg;
	}

	public static final Parcelable.Creator<Filter> CREATOR = new Parcelable.Creator<Filter>() {
		public Filter createFromParcel(Parcel in) {
			return new Filter(in);
		}

		public Filter[] newArray(int size) {
			return new Filter[size];
		}
	};

	private Filter(Parcel in) {
		int b;

		id = in.readInt();
		name = in.readString();
		b = in.readInt();
		// Any nonzero int reads as enabled; writeToParcel writes 1 or 0.
		enabled = (b != 0);
		op = in.readInt();
		arg = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
		out.writeString(name);
		out.writeInt(enabled ? 1 : 0);
		out.writeInt(op);
		out.writeString(arg);
	}

	/**
	 * For example name "abv" with OPERATOR_GREATER gives "abv>?". The result is null when the
	 * filter is disabled or op is not one of the four codes.
	 */
	public String getQueryString() {
		String result = null;

		if (enabled) {
			if (op == OPERATOR_NONE || op == OPERATOR_EQUAL) {
				result = name + "=?";
			}
			else if (op == OPERATOR_LESS) {
				result = name + "<?";
			}
			else if (op == OPERATOR_GREATER) {
				result = name + ">?";
			}
		}

		return result;
	}
};
