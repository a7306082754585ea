/*
 * Holds the member values of one topic variation in a Bundle and reads them back as strings by
 * member name. The package-private put methods fill the bundle, and resolve reads from it, falling
 * back to a default with an assertion report when a name is missing. The object is Parcelable:
 * writeToParcel and the parcel constructor must keep the same field order. Resource's class loader
 * is set on the bundle in both constructors.
 */
package net.vallara.autopilot.core;

import com.tormerio.app.framework.AppContext;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import net.vallara.autopilot.StringResolver;
import net.vallara.autopilot.core.resource.Resource;
import net.vallara.autopilot.utils.DebugLog;

public class Members implements Parcelable, StringResolver {
	public static final Creator<Members> CREATOR = new Creator() {
		@Override
		public final Object createFromParcel(Parcel parcel) {
			return new Members(parcel, (byte) 0);
		}

		@Override
		public final Object[] newArray(int i) {
			return new Members[i];
		}
	};
	private final Bundle bundle;
	private final String topicId;
	private final String variationName;

	@SuppressLint({"ParcelClassLoader"})
	private Members(Parcel parcel) {
		this.bundle = parcel.readBundle();
		// Setting this class loader lets Resource parcelables stored in the bundle be unmarshalled
		// when they are read.
		this.bundle.setClassLoader(Resource.class.getClassLoader());
		// Reads must follow the write order in writeToParcel: bundle, topic id, then variation
		// name.
		this.topicId = parcel.readString();
		this.variationName = parcel.readString();
	}

	/**
	 * Delegates to the private parcel constructor for CREATOR; the byte argument is ignored.
	 */
	Members(Parcel parcel, byte unused) {
		this(parcel);
	}

	public Members(String topicId, String variationName) {
		this.bundle = new Bundle();
		this.bundle.setClassLoader(Resource.class.getClassLoader());
		this.topicId = topicId;
		this.variationName = variationName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		return this.bundle.toString();
	}

	@Override
	public final String resolve(String memberName, String defaultValue) {
		// Any stored type is turned into text with toString, so a double 2 resolves as "2.0" and a
		// boolean as "true". A key holding a null value counts as missing.
		Object value = this.bundle.get(memberName);
		if (value != null) {
			return value.toString();
		}
		DebugLog.assertFailed(AppContext.getContext(), "valueWithMemberName error occur, topicID:" + this.topicId + " variationName:" + this.variationName + " memberName:" + memberName + " msg:" + "member does not exist");
		return defaultValue;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeBundle(this.bundle);
		parcel.writeString(this.topicId);
		parcel.writeString(this.variationName);
	}

	/**
	 * Each put replaces any earlier value under the same name, even one of another type.
	 */
	final void putDouble(String memberName, double variationValue) {
		this.bundle.putDouble(memberName, variationValue);
	}

	final void putResource(String memberName, Resource variationValue) {
		this.bundle.putParcelable(memberName, variationValue);
	}

	final void putBoolean(String memberName, boolean variationValue) {
		this.bundle.putBoolean(memberName, variationValue);
	}

	final void putString(String memberName, String variationValue) {
		this.bundle.putString(memberName, variationValue);
	}
}
