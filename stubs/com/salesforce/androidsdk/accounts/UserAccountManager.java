// Stand-in for the sign-in SDK: the account signed in on this device, if any.
package com.salesforce.androidsdk.accounts;

public class UserAccountManager {
    private volatile UserAccount currentUser;

    public UserAccount getCurrentUser() { return currentUser; }

    public void setCurrentUser(UserAccount account) { currentUser = account; }
}
