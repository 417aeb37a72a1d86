// Stand-in for the sign-in SDK's login screen: a plain activity that the app starts to sign in.
package com.salesforce.androidsdk.ui;

import android.app.Activity;

public class LoginActivity extends Activity {
}
