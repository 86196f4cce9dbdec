/*
 * Token response parsed by Gson and made Parcelable so it can travel in an Intent extra, as the
 * login activity does under RESULT_TOKEN. It carries either the grant fields or the error pair,
 * with absent strings left null.
 */
package com.welnelin.boxlibrary.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class BoxToken implements android.os.Parcelable {

    @SerializedName("access_token")
    public String accessToken;
    /**
     * Primitive long, so a response without expires_in leaves it 0 rather than null.
     */
    @SerializedName("expires_in")
    public long  expiresIn;
    @SerializedName("token_type")
    public String tokenType;
    @SerializedName("refresh_token")
    public String refreshToken;
    @SerializedName("error")
    public String error;
    @SerializedName("error_description")
    public String errorDescription;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the read order in BoxToken(Parcel): string, long, then four
        // strings; swapping two lines silently shifts every later field.
        dest.writeString(this.accessToken);
        dest.writeLong(this.expiresIn);
        dest.writeString(this.tokenType);
        dest.writeString(this.refreshToken);
        dest.writeString(this.error);
        dest.writeString(this.errorDescription);
    }

    public BoxToken() {
    }

    /**
     * Reads the six values in exactly the order writeToParcel wrote them; a null string written to
     * a Parcel reads back as null, so absent fields survive the round trip.
     */
    protected BoxToken(Parcel in) {
        this.accessToken = in.readString();
        this.expiresIn = in.readLong();
        this.tokenType = in.readString();
        this.refreshToken = in.readString();
        this.error = in.readString();
        this.errorDescription = in.readString();
    }

    public static final Parcelable.Creator<BoxToken> CREATOR = new Parcelable.Creator<BoxToken>() {
        @Override
        public BoxToken createFromParcel(Parcel source) {
            return new BoxToken(source);
        }

        @Override
        public BoxToken[] newArray(int size) {
            return new BoxToken[size];
        }
    };

    @Override
    public String toString() {
        // Prints each field as name=value with strings in single quotes, so a null field shows as
        // 'null'.
        final StringBuilder sb = new StringBuilder("BoxToken{");
        sb.append("accessToken='").append(accessToken).append('\'');
        sb.append(", expiresIn=").append(expiresIn);
        sb.append(", tokenType='").append(tokenType).append('\'');
        sb.append(", refreshToken='").append(refreshToken).append('\'');
        sb.append(", error='").append(error).append('\'');
        sb.append(", errorDescription='").append(errorDescription).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
