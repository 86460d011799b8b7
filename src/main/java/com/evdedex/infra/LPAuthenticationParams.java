/*
 * Carries authentication input (token, type, account and user ids, and tags) and lets it travel
 * between Android components as a Parcel. The type starts as SIGN_UP unless one is given, and a
 * non-empty token upgrades it to AUTH. writeToParcel and the Parcel constructor must keep the same
 * field order, because Parcel data is read back strictly in sequence.
 */
package com.evdedex.infra;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.List;

public class LPAuthenticationParams implements Parcelable {

    public enum LPAuthenticationType {
        SIGN_UP,
        UN_AUTH,
        AUTH,
    }

    private String authToken;
    private LPAuthenticationType authType;
    private String accountId;
    private String userId;
    private List<String> tags;

    public LPAuthenticationParams() {
        this(LPAuthenticationType.SIGN_UP);
    }

    public LPAuthenticationParams(LPAuthenticationType authType) {
        this.authType = authType;
    }

    /**
     * A null or empty token leaves authType unchanged, so it never drops from AUTH. For example,
     * new LPAuthenticationParams().setAuthToken("t") ends as AUTH. Returns this for chaining.
     */
    public LPAuthenticationParams setAuthToken(String authToken) {
        this.authToken = authToken;
        if (!TextUtils.isEmpty(this.authToken)) {
            this.authType = LPAuthenticationType.AUTH;
        }
        return this;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getUserId() {
        return userId;
    }

    public String getAuthToken() {
        return authToken;
    }

    public LPAuthenticationType getAuthType() {
        return authType;
    }

    public boolean isAuthenticated(){
        return authType == LPAuthenticationType.AUTH;
    }

    public List<String> getTags() {
        return tags;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.authToken);
        dest.writeString(this.accountId);
        dest.writeString(this.userId);
        dest.writeStringList(this.tags);
        // Stored as an ordinal, so reordering LPAuthenticationType constants would change how
        // existing parcels decode.
        dest.writeInt(this.authType.ordinal());
    }

    protected LPAuthenticationParams(Parcel in) {
        this.authToken = in.readString();
        this.accountId = in.readString();
        this.userId = in.readString();
        this.tags = in.createStringArrayList();
        int authTypeOrdinal = in.readInt();
        // An ordinal of -1 leaves authType null; any other value indexes the constants, so 2
        // restores AUTH.
        if (authTypeOrdinal != -1)
            this.authType = LPAuthenticationType.values()[authTypeOrdinal];

    }

    /**
     * Required by the Parcelable contract; Android uses it to rebuild single instances and arrays
     * from a Parcel.
     */
    public static final Creator<LPAuthenticationParams> CREATOR = new Creator<LPAuthenticationParams>() {
        @Override
        public LPAuthenticationParams createFromParcel(Parcel source) {
            return new LPAuthenticationParams(source);
        }

        @Override
        public LPAuthenticationParams[] newArray(int size) {
            return new LPAuthenticationParams[size];
        }
    };
}
