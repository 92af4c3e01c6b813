// Stand-in for the Facebook SDK 3: signs in and answers for the stand-in account in stand-in-accounts.properties; nothing leaves the machine.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The permission screen: grants the requested permissions to the stand-in account at once and
 * finishes with RESULT_OK.
 */
public class LoginActivity extends Activity {
    static final String EXTRA_PERMISSIONS = "com.facebook.standin.permissions";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        result.putStringArrayListExtra(EXTRA_PERMISSIONS, getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS));
        setResult(RESULT_OK, result);
        finish();
    }
}
