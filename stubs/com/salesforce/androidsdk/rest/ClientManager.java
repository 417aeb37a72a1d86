// Stand-in for the sign-in SDK: one rest client per account, and one for guests.
package com.salesforce.androidsdk.rest;

import com.salesforce.androidsdk.accounts.UserAccount;
import com.salesforce.androidsdk.accounts.UserAccountManager;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds and caches one client per account in its own map, with no network; the no-argument
 * peekRestClient uses the current user, and a missing token or instance server throws.
 */
public class ClientManager {
    private final UserAccountManager accounts;
    private final RestClient unauthenticated;
    private final Map<UserAccount, RestClient> clients = new HashMap<>();

    public ClientManager(UserAccountManager accounts, String loginUrl) {
        this.accounts = accounts;
        unauthenticated = new RestClient(new RestClient.ClientInfo(URI.create(loginUrl), null, null), null);
    }

    /** @throws AccountInfoNotFoundException for an account without a token or an instance */
    public synchronized RestClient peekRestClient(UserAccount account) {
        if (account.getAuthToken() == null || account.getInstanceServer() == null) {
            throw new AccountInfoNotFoundException("No client info for " + account.getUserId());
        }
        return clients.computeIfAbsent(account, a -> new RestClient(new RestClient.ClientInfo(URI.create(a.getInstanceServer()),
                a.getCommunityUrl() == null ? null : URI.create(a.getCommunityUrl()), a.getUserId()), a.getAuthToken()));
    }

    public RestClient peekRestClient() { return peekRestClient(accounts.getCurrentUser()); }

    public RestClient peekUnauthenticatedRestClient() { return unauthenticated; }

    public static class AccountInfoNotFoundException extends RuntimeException {
        AccountInfoNotFoundException(String message) { super(message); }
    }
}
