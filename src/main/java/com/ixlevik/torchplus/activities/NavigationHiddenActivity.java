/*
 * Routes straight to setup or the main screen and then finishes, without the language and tutorial
 * checks. An empty stored password opens PINSetupActivity, an empty security question opens
 * SecurityQuestionSetupActivity, and otherwise TorchActivity starts. It uses the same
 * "preferences" keys as the last branch of NavigationActivity.
 */
package com.ixlevik.torchplus.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.ixlevik.torchplus.R;
import com.ixlevik.torchplus.utils.AppUtils;

public class NavigationHiddenActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.applyAppLocale(this);

        setContentView(R.layout.activity_navigation);

        SharedPreferences preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        String password = preferences.getString("password", "");
        String question = preferences.getString("question", "");

        if (password.equals("")) {
            startActivity(new Intent(this, PINSetupActivity.class));
        } else if (question.equals("")) {
            startActivity(new Intent(this, SecurityQuestionSetupActivity.class));
        } else {
            startActivity(new Intent(this, TorchActivity.class));
        }

        finish();
    }
}
