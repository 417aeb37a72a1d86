// Stand-in for the sign-in SDK's rest client: the token and the servers of one account; no network.
package com.salesforce.androidsdk.rest;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import org.json.JSONObject;

public class RestClient {
    private final ClientInfo clientInfo;
    private final String authToken;

    RestClient(ClientInfo clientInfo, String authToken) {
        this.clientInfo = clientInfo;
        this.authToken = authToken;
    }

    public ClientInfo getClientInfo() { return clientInfo; }

    public String getAuthToken() { return authToken; }

    /** There is no server to ask for a new token: the account's token stays. */
    public void refreshAccessToken() {
    }

    public JSONObject getJSONCredentials() {
        Map<String, Object> credentials = new HashMap<>();
        credentials.put("accessToken", authToken);
        credentials.put("instanceUrl", String.valueOf(clientInfo.instanceUrl));
        credentials.put("communityUrl", String.valueOf(clientInfo.communityUrl));
        credentials.put("userId", clientInfo.userId);
        return new JSONObject(credentials);
    }

    public static class ClientInfo {
        public final URI instanceUrl, communityUrl;
        public final String userId;

        public ClientInfo(URI instanceUrl, URI communityUrl, String userId) {
            this.instanceUrl = instanceUrl;
            this.communityUrl = communityUrl;
            this.userId = userId;
        }

        /** Resolves against the community when the account has one, else the instance. */
        public URI resolveUrl(String path) { return (communityUrl != null ? communityUrl : instanceUrl).resolve(path); }

        @Override
        public boolean equals(Object other) {
            return other instanceof ClientInfo && Objects.equals(instanceUrl, ((ClientInfo) other).instanceUrl)
                    && Objects.equals(communityUrl, ((ClientInfo) other).communityUrl) && Objects.equals(userId, ((ClientInfo) other).userId);
        }

        @Override
        public int hashCode() { return Objects.hash(instanceUrl, communityUrl, userId); }
    }
}
