package com.ralnevan.global.android.lang;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralnevan.annotations.proguard.PublicAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An error that the SDK reports to its callers: a code, a description and its localized form.
 * It can be thrown, logged as a cause, and put into an Intent.
 */
@PublicAPI
public class Error extends Exception implements Parcelable {

    private static final long serialVersionUID = 1L;

    private int code;
    private String description;
    private String localizedDescription;

    public Error() {
    }

    public Error(ErrorMap error) {
        this(error, null);
    }

    /**
     * @param error the code and description
     * @param cause what caused the error, or null
     */
    public Error(ErrorMap error, Throwable cause) {
        super(cause);
        this.code = error.getCode();
        this.description = error.getDescription();
        this.localizedDescription = error.getLocalizedDescription();
    }

    protected Error(int code, String description, Throwable cause) {
        super(cause);
        this.code = code;
        this.description = description;
        this.localizedDescription = description;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLocalizedDescription() {
        return localizedDescription;
    }

    public void setLocalizedDescription(String localizedDescription) {
        this.localizedDescription = localizedDescription;
    }

    @Override
    public String getMessage() {
        return description;
    }

    /**
     * Returns the error as the JSON object that the SDK's pages receive.
     *
     * @return {"code": ..., "description": ..., "localizedDescription": ...}
     */
    public String toJsonStringForTunnel() {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("description", description);
            json.put("localizedDescription", localizedDescription);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return json.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeString(description);
        dest.writeString(localizedDescription);
    }

    public static final Parcelable.Creator<Error> CREATOR = new Parcelable.Creator<Error>() {
        @Override
        public Error createFromParcel(Parcel source) {
            Error error = new Error();
            error.code = source.readInt();
            error.description = source.readString();
            error.localizedDescription = source.readString();
            return error;
        }

        @Override
        public Error[] newArray(int size) {
            return new Error[size];
        }
    };
}
