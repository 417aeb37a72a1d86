// Stand-in for the sign-in SDK's account: who is signed in, with the token and the servers it uses.
package com.salesforce.androidsdk.accounts;

import android.os.Bundle;
import java.util.Arrays;

/**
 * Keeps only five fields, with no org id, username or refresh token as the SDK's account has;
 * equality and hashing use all five, and the filename suffix is "_" + userId, plus "_" +
 * communityId when set.
 */
public class UserAccount {
    private final String userId, authToken, instanceServer, communityId, communityUrl;

    public UserAccount(String userId, String authToken, String instanceServer, String communityId, String communityUrl) {
        this.userId = userId;
        this.authToken = authToken;
        this.instanceServer = instanceServer;
        this.communityId = communityId;
        this.communityUrl = communityUrl;
    }

    public UserAccount(Bundle bundle) {
        this(bundle.getString("userId"), bundle.getString("authToken"), bundle.getString("instanceServer"),
                bundle.getString("communityId"), bundle.getString("communityUrl"));
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("userId", userId);
        bundle.putString("authToken", authToken);
        bundle.putString("instanceServer", instanceServer);
        bundle.putString("communityId", communityId);
        bundle.putString("communityUrl", communityUrl);
        return bundle;
    }

    public String getUserId() { return userId; }

    public String getAuthToken() { return authToken; }

    public String getInstanceServer() { return instanceServer; }

    public String getCommunityId() { return communityId; }

    public String getCommunityUrl() { return communityUrl; }

    /** Names the files of this user in this community. */
    public String getCommunityLevelFilenameSuffix() {
        return "_" + userId + (communityId == null ? "" : "_" + communityId);
    }

    private Object[] fields() { return new Object[] {userId, authToken, instanceServer, communityId, communityUrl}; }

    @Override
    public boolean equals(Object other) { return other instanceof UserAccount && Arrays.equals(fields(), ((UserAccount) other).fields()); }

    @Override
    public int hashCode() { return Arrays.hashCode(fields()); }
}
