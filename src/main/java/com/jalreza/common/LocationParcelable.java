/*
 * Wraps a Location so it can travel in a Parcel. writeToParcel writes it with writeValue, and
 * CREATOR reads it back with readValue using Location's class loader, so these two must stay
 * symmetric. A null location round-trips as null.
 */
package com.jalreza.common;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

public class LocationParcelable implements Parcelable {

	public Location location;

	public LocationParcelable() {
	}

	public LocationParcelable(Location aLocation) {
		location = aLocation;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel aDest, int aFlags) {
		aDest.writeValue(location);
	}

	public static final Creator<LocationParcelable> CREATOR = new Creator<LocationParcelable>() {

		@Override
		public LocationParcelable[] newArray(int size) {
			return new LocationParcelable[size];
		}

		@Override
		public LocationParcelable createFromParcel(Parcel source) {
			LocationParcelable param = new LocationParcelable();
			param.location = (Location) source.readValue(Location.class
					.getClassLoader());

			return param;
		}
	};

}
