// Stand-in for the maker's sign-in SDK (not rebuilt): keeps the signed-in account on this device,
// with no server and no network. Nothing signs in by itself: a test or the launcher sets
// getUserAccountManager().setCurrentUser(account).
package com.salesforce.androidsdk.app;

import android.app.Activity;
import android.os.Bundle;
import com.salesforce.androidsdk.accounts.UserAccountManager;
import com.salesforce.androidsdk.analytics.SalesforceAnalyticsManager;
import com.salesforce.androidsdk.rest.ClientManager;
import com.salesforce.androidsdk.ui.LoginActivity;

public class SalesforceSDKManager {
    private static SalesforceSDKManager instance;
    private final UserAccountManager userAccountManager = new UserAccountManager();
    private final ClientManager clientManager;
    private final LoginOptions loginOptions;
    private volatile boolean loggingOut;

    private SalesforceSDKManager(String loginUrl) {
        clientManager = new ClientManager(userAccountManager, loginUrl);
        loginOptions = new LoginOptions(loginUrl);
    }

    /** Called by the application at start, with the server that guests and the login use. */
    public static void init(String loginUrl) {
        instance = new SalesforceSDKManager(loginUrl);
        SalesforceAnalyticsManager.reset();
    }

    public static SalesforceSDKManager getInstance() { return instance; }

    public boolean isLoggingOut() { return loggingOut; }

    public UserAccountManager getUserAccountManager() { return userAccountManager; }

    public ClientManager getClientManager() { return clientManager; }

    public LoginOptions getLoginOptions() { return loginOptions; }

    public Class<? extends Activity> getLoginActivityClass() { return LoginActivity.class; }

    /** Signs the current account out; the login page is the app's to show. */
    public void logout(Activity frontActivity, boolean showLoginPage) {
        // frontActivity and showLoginPage are ignored in this stub, unlike the SDK, which shows
        // its login page after removing the account when showLoginPage is true.
        loggingOut = true;
        userAccountManager.setCurrentUser(null);
        loggingOut = false;
    }

    public static class LoginOptions {
        private final String loginUrl;

        LoginOptions(String loginUrl) { this.loginUrl = loginUrl; }

        public Bundle asBundle() {
            Bundle bundle = new Bundle();
            bundle.putString("loginUrl", loginUrl);
            return bundle;
        }
    }
}
