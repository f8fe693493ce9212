package com.ralnevan.us.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An MBUUser that can travel in an Intent or a Bundle. The parcel holds the user's JSON text, so it
 * carries what toJson writes (not the password or the social token).
 */
public class MBUParcelableUser extends MBUUser implements Parcelable {

    public static MBUParcelableUser fromJson(final JSONObject json) {
        final MBUParcelableUser user = new MBUParcelableUser();
        user.readJson(json);
        return user;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        parcel.writeString(toJson().toString());
    }

    public static final Parcelable.Creator<MBUParcelableUser> CREATOR = new Parcelable.Creator<MBUParcelableUser>() {
        @Override
        public MBUParcelableUser createFromParcel(final Parcel in) {
            try {
                return fromJson(new JSONObject(in.readString()));
            } catch (final JSONException e) {
                // The text was written by writeToParcel, so it always parses.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public MBUParcelableUser[] newArray(final int size) {
            return new MBUParcelableUser[size];
        }
    };
}
