/*
 * Decides at launch which screen to open, then always finishes itself so it does not stay in the
 * back stack. With no stored language code it opens LanguageActivity. Otherwise, on the first
 * launch it opens the tutorial, after a missing password it opens PIN setup, after a missing
 * question it opens security-question setup, and otherwise it opens TorchActivity.
 */
package com.ixlevik.torchplus.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.ixlevik.torchplus.R;
import com.ixlevik.torchplus.utils.AppUtils;

public class NavigationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.applyAppLocale(this);

        setContentView(R.layout.activity_navigation);

        if (AppUtils.getStringPref(this, "pref_selected_language_code", "").equals("")) {
            startActivity(new Intent(this, LanguageActivity.class));
        } else if (AppUtils.getBooleanPref(this, "pref_first_app_launch", true)) {
            // The flag is cleared before the tutorial starts, so the tutorial is shown on one
            // launch only.
            AppUtils.putBooleanPref(this, "pref_first_app_launch", false);
            startActivity(new Intent(this, TutorialActivity.class));
        } else {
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
        }
        finish();
    }
}
