/*
 * Lets the user turn the NavigationActivity launcher entry off and on, and saves the choice as the
 * string "true" or "false" under pref_hide_app in the "preferences" file. onCreate first reads the
 * stored theme number and colour and applies the theme before inflating the layout. It then sets
 * the switch from the saved preference and only afterwards attaches its listener, so each later
 * flip changes the component state and rewrites the preference. A text link opens the system
 * app-details screen for this package and closes the activity. A banner ad loads only when
 * pref_pro_app_purchased is false.
 */
package com.ixlevik.torchplus.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.ixlevik.torchplus.R;
import com.ixlevik.torchplus.utils.AppUtils;

public class HideAppIconActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Read from pref_selected_app_number with a default of 0. Values 0 to 24 pick a style in
     * applyTheme, and any other value leaves the current theme in place.
     */
    int appThemeNumber;
    /**
     * Colour from pref_selected_app_color, falling back to colorPrimary, used to tint the hide-app
     * label.
     */
    int primaryColor;
    SharedPreferences preferences;

    /**
     * Builds the component name from the runtime package name plus
     * ".activities.NavigationActivity" and disables it. DONT_KILL_APP asks the system not to stop
     * the app's process when the state changes.
     */
    private void hideLauncherIcon() {
        PackageManager p = getPackageManager();
        ComponentName componentName = new ComponentName(getPackageName(), getPackageName() + ".activities.NavigationActivity");
        p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Expects a fully qualified class name. ComponentName(this, name) takes the package from this
     * context, so the caller's getPackageName() + ".activities.NavigationActivity" names the same
     * component that hideLauncherIcon disables.
     */
    private void showLauncherIcon(String name) {
        PackageManager p = getPackageManager();
        ComponentName componentName = new ComponentName(this, name);
        p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * The ifs are independent, but at most one can match, so exactly one style or none is set; for
     * example, 7 selects AppThemeForAll7. setTheme only affects views inflated later, which is why
     * onCreate calls this before setContentView.
     */
    private void applyTheme() {
        if (appThemeNumber == 0) {
            setTheme(R.style.AppThemeForAll);
        }

        if (appThemeNumber == 1) {
            setTheme(R.style.AppThemeForAll1);
        }

        if (appThemeNumber == 2) {
            setTheme(R.style.AppThemeForAll2);
        }

        if (appThemeNumber == 3) {
            setTheme(R.style.AppThemeForAll3);
        }

        if (appThemeNumber == 4) {
            setTheme(R.style.AppThemeForAll4);
        }

        if (appThemeNumber == 5) {
            setTheme(R.style.AppThemeForAll5);
        }

        if (appThemeNumber == 6) {
            setTheme(R.style.AppThemeForAll6);
        }

        if (appThemeNumber == 7) {
            setTheme(R.style.AppThemeForAll7);
        }

        if (appThemeNumber == 8) {
            setTheme(R.style.AppThemeForAll8);
        }

        if (appThemeNumber == 9) {
            setTheme(R.style.AppThemeForAll9);
        }

        if (appThemeNumber == 10) {
            setTheme(R.style.AppThemeForAll10);
        }

        if (appThemeNumber == 11) {
            setTheme(R.style.AppThemeForAll11);
        }

        if (appThemeNumber == 12) {
            setTheme(R.style.AppThemeForAll12);
        }

        if (appThemeNumber == 13) {
            setTheme(R.style.AppThemeForAll13);
        }

        if (appThemeNumber == 14) {
            setTheme(R.style.AppThemeForAll14);
        }

        if (appThemeNumber == 15) {
            setTheme(R.style.AppThemeForAll15);
        }

        if (appThemeNumber == 16) {
            setTheme(R.style.AppThemeForAll16);
        }

        if (appThemeNumber == 17) {
            setTheme(R.style.AppThemeForAll17);
        }

        if (appThemeNumber == 18) {
            setTheme(R.style.AppThemeForAll18);
        }

        if (appThemeNumber == 19) {
            setTheme(R.style.AppThemeForAll19);
        }

        if (appThemeNumber == 20) {
            setTheme(R.style.AppThemeForAll20);
        }

        if (appThemeNumber == 21) {
            setTheme(R.style.AppThemeForAll21);
        }

        if (appThemeNumber == 22) {
            setTheme(R.style.AppThemeForAll22);
        }

        if (appThemeNumber == 23) {
            setTheme(R.style.AppThemeForAll23);
        }

        if (appThemeNumber == 24) {
            setTheme(R.style.AppThemeForAll24);
        }
    }

    private void loadAd() {
        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // The listener's onAdLoaded callback makes the banner visible, so the ad view only appears once
        // that callback runs.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdLoaded();
            }

            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Only the manage-space text is handled. Uri.fromParts builds a "package:" URI for this app,
     * which the details-settings action opens. finish() means returning from Settings does not
     * land back on this screen.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.textViewTryManageSpace) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same "preferences" file holds the theme, colour, hide-app, password and question
        // keys that the other activities read.
        preferences = getSharedPreferences("preferences", MODE_PRIVATE);

        appThemeNumber = preferences.getInt("pref_selected_app_number", 0);
        primaryColor = preferences.getInt("pref_selected_app_color", ContextCompat.getColor(this, R.color.colorPrimary));

        // Theme and locale are set before setContentView so the inflated layout picks them up.
        applyTheme();
        AppUtils.applyAppLocale(this);

        setContentView(R.layout.activity_hide_app_icon);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setTitle(getString(R.string.strHideAppIcon));

        TextView textViewTryManageSpace = findViewById(R.id.textViewTryManageSpace);
        textViewTryManageSpace.setOnClickListener(this);

        TextView textViewHideApp = findViewById(R.id.textViewHideApp);
        textViewHideApp.setTextColor(primaryColor);

        SwitchCompat switchCompatHideApp = findViewById(R.id.SwitchHideApp);
        // Defaults to "false" when the key has never been written, so the switch starts off.
        String hideAppPref = preferences.getString("pref_hide_app", "false");

        // A stored value other than "true" or "false" leaves the switch in its layout default.
        if (hideAppPref.equals("false")) {
            switchCompatHideApp.setChecked(false);
        } else if (hideAppPref.equals("true")) {
            switchCompatHideApp.setChecked(true);
        }

        // Attached after the initial setChecked, so restoring the saved state does not itself call
        // hideLauncherIcon or showLauncherIcon.
        switchCompatHideApp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // When checked, the component is disabled first and "true" is then saved; when
                // unchecked, it is re-enabled and "false" is saved. apply() writes the preference
                // asynchronously.
                if (b) {
                    hideLauncherIcon();
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("pref_hide_app", "true");
                    editor.apply();
                } else {
                    showLauncherIcon(getPackageName() + ".activities.NavigationActivity");
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("pref_hide_app", "false");
                    editor.apply();
                }
            }
        });

        // Reads the purchase flag with a default of false, so the ad loads until the flag has been
        // set to true.
        if (!AppUtils.getBooleanPref(this, "pref_pro_app_purchased", false)) {
            //Load banner ad here
            loadAd();
        }
    }

    /**
     * The action-bar home button closes this screen; other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
