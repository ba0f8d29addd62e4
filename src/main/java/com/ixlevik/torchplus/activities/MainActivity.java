/*
 * Runs the app's main screen. On creation it reads the saved theme number and accent color,
 * applies the theme before inflating the layout, then wires the navigation drawer, the three tabs
 * and storage setup. Storage folders are created only once access is known: directly, from the
 * permission callback (request 101), or on return from the all-files settings screen (request
 * 102). The upgrade dialog starts a billing connection, queries one in-app product and launches
 * its purchase flow. A completed purchase stores a pro flag and hides the upgrade views. A theme
 * color pick is saved to preferences and applied by recreating the activity, because a theme has
 * to be set before setContentView.
 */
package com.ixlevik.torchplus.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.common.collect.ImmutableList;
import com.ixlevik.torchplus.R;
import com.ixlevik.torchplus.plus.FilesFragment;
import com.ixlevik.torchplus.plus.HiddenFoldersFragment;
import com.ixlevik.torchplus.plus.ImagesFolderFragment;
import com.ixlevik.torchplus.plus.TabsPagerAdapter;
import com.ixlevik.torchplus.utils.AppUtils;
import com.ixlevik.torchplus.utils.CircularImageView;
import com.ixlevik.torchplus.utils.TorchPlusDbHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the drawer, the tab pager and the upgrade flow. Most fields are assigned in onCreate or in
 * methods it calls, and are then read by the listeners created there.
 */
public class MainActivity extends BaseActivity {

    private ViewPager            viewPager;
    private TabLayout            tabLayout;
    private DrawerLayout         drawerLayout;
    private TorchPlusDbHelper        database;
    /**
     * The "preferences" store, opened in onCreate and shared by the theme picker, the storage
     * setup and the default folder seeding.
     */
    private SharedPreferences    prefs;
    /**
     * Theme number read from pref_selected_app_number. applySelectedTheme maps 0 to 24 onto a
     * style, and any other value leaves the current theme in place.
     */
    private int                  themeIndex;
    /**
     * Accent color used to tint the header, the tabs, the dialog buttons and the color-grid tick.
     * It defaults to colorPrimary when nothing is saved.
     */
    private int                  appColor;
    /**
     * Replaced on every showThemeColorDialog call; grid item clicks dismiss whichever dialog it
     * holds.
     */
    private Dialog               colorDialog;
    private NavigationView       navigationView;
    /**
     * Assigned in setupDrawerClicks; hideUpgradeViews uses both upgrade fields, so it can only run
     * after that method.
     */
    private LinearLayout         upgradeLayout;
    private View                 upgradeView;

    /**
     * Built anew on each upgrade tap by startBillingConnection; later billing calls use whichever
     * client was built last.
     */
    private BillingClient billingClient;

    /**
     * Parallel lists: entry i of colors pairs with entry i of darkColors and with theme number i.
     * Both stay empty until loadThemeColors fills them.
     */
    ArrayList<Integer> colors     = new ArrayList<>();
    ArrayList<Integer> darkColors = new ArrayList<>();

    /**
     * Feeds the theme color grid with one circle per entry in colors, and ticks the entry equal to
     * appColor.
     */
    private BaseAdapter colorAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            // Returns zero until loadThemeColors has run, so the grid is filled only after
            // showThemeColorDialog loads the lists.
            return colors.size();
        }

        @Override
        public Object getItem(int i) {
            // Items are never looked up through the adapter; each view carries its own index in
            // its tag instead.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        @SuppressLint({"ViewHolder", "InflateParams"})
        public View getView(final int position, View view, ViewGroup parent) {

            // The inflater comes from the grid's context, so items inflate with the dialog's
            // theme.
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            @SuppressLint("ViewHolder") View listItemView = inflater.inflate(R.layout.dialog_theme_color_list_items, null);

            CircularImageView col    = (CircularImageView) listItemView.findViewById(R.id.viewColor1);
            ImageView         tick   = (ImageView)        listItemView.findViewById(R.id.ImageViewColor1);

            // The click listener reads this tag to learn which color was tapped.
            listItemView.setTag(position);

            col.setImageDrawable(new ColorDrawable(colors.get(position)));

            // The Integer from the list unboxes against the int, so this is a value comparison. On
            // a fresh install appColor defaults to colorPrimary, which is entry 0, so entry 0 is
            // ticked.
            if (colors.get(position) == appColor) {
                tick.setVisibility(View.VISIBLE);
            } else {
                tick.setVisibility(View.GONE);
            }

            // One listener per item; each tap saves the pick and restarts the activity.
            listItemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences.Editor editor = prefs.edit();
                    // The three keys must stay in step. Tapping position 3 stores colors[3],
                    // darkColors[3] and theme number 3, which onCreate later turns into AppTheme3.
                    editor.putInt("pref_selected_app_color", colors.get((int) v.getTag()));
                    editor.putInt("pref_selected_app_color_dark", darkColors.get((int) v.getTag()));
                    editor.putInt("pref_selected_app_number", (int) v.getTag());
                    editor.apply();

                    // Dismissed before recreate so the dialog does not outlive the window it
                    // belongs to.
                    if (colorDialog.isShowing()) {
                        colorDialog.dismiss();
                    }

                    // apply updates the in-memory preferences at once, so the recreated activity
                    // reads the new values in onCreate even if the disk write is still pending.
                    recreate();
                }
            });

            return listItemView;
        }
    };

    /**
     * Registered on every BillingClient built in startBillingConnection; results of the purchase
     * flow arrive here.
     */
    private final PurchasesUpdatedListener purchasesUpdatedListener = this::onPurchasesUpdated;

    /**
     * Passed to acknowledgePurchase; it only logs.
     */
    AcknowledgePurchaseResponseListener acknowledgeListener = MainActivity::onPurchaseAcknowledged;

    /**
     * On Android 11 (API 30) and above, when the app lacks all-files access, offers to open the
     * system screen for this package. The outcome comes back in onActivityResult with request code
     * 102. Choosing not now leaves storage folders uncreated for this launch.
     */
    private void showAllFilesAccessDialog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(getString(R.string.strAllFileAccessPermission))
                        .setMessage(getString(R.string.strAllFileAccessPermissionDescription))
                        .setPositiveButton(getString(R.string.strProceed), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                                // The package URI points the settings screen at this app's own
                                // entry rather than the list of all apps.
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivityForResult(intent, 102);
                            }
                        })
                        .setNegativeButton(getString(R.string.strNotNow), new DialogInterface.OnClickListener() {
                            // Empty on purpose: the dialog dismisses itself and nothing else
                            // happens.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Looks up the drawer header, so setContentView must already have run.
     */
    private void applyHeaderColor() {
        RelativeLayout laDrawerHeader = (RelativeLayout) findViewById(R.id.layDrawerHeader);
        laDrawerHeader.setBackgroundColor(appColor);
    }

    /**
     * Seeds one image, one video and one file folder whenever the matching query returns no rows,
     * so each tab starts with at least one folder. A null cursor skips that kind. Each seeded
     * folder is stored together with the value of the password preference.
     */
    private void createDefaultFolders() {
        Cursor imageFoldersCursor = database.queryFoldersImages();
        if (imageFoldersCursor != null) {
            // A count above zero means the user already has folders of this kind, and nothing is
            // added.
            if (imageFoldersCursor.getCount() == 0) {
                database.insertFoldersImage(getString(R.string.strMyImages), prefs.getString("password", ""));
            }
            // The cursor is closed after the count check, whether or not a folder was inserted.
            imageFoldersCursor.close();
        }
        Cursor videoFoldersCursor = database.queryFoldersVideos();
        if (videoFoldersCursor != null) {
            if (videoFoldersCursor.getCount() == 0) {
                database.insertFoldersVideo(getString(R.string.strMyVideos), prefs.getString("password", ""));
            }
            videoFoldersCursor.close();
        }
        Cursor fileFoldersCursor = database.queryFoldersFiles();
        if (fileFoldersCursor != null) {
            if (fileFoldersCursor.getCount() == 0) {
                database.insertFoldersFile(getString(R.string.strMyFiles), prefs.getString("password", ""));
            }
            fileFoldersCursor.close();
        }
    }

    /**
     * Saves the primary volume's root path in preferences. When a second volume exists, it creates
     * a hidden folder pair there and saves its paths. Finally it creates the hidden and visible
     * app folders under the shared external storage root. Any exception is swallowed, so steps
     * that already ran stay in effect.
     */
    private void createStorageFolders(){
        try {
            //////////////// CREATE FOLDERS
            File[] externalStorageVolumes = ContextCompat.getExternalFilesDirs(this, null);

            //////////////// INTERNAL STORAGE
            SharedPreferences.Editor internalStorageEditor = prefs.edit();
            // Cuts the app-specific tail to get the volume root. For example,
            // /storage/emulated/0/Android/data/com.ixlevik.torchplus/files becomes
            // /storage/emulated/0.
            internalStorageEditor.putString("pref_int_storage_name", externalStorageVolumes[0].getAbsolutePath().replace("/Android/data/"+getPackageName()+"/files", ""));
            internalStorageEditor.apply();

            //////////////// EXTERNAL STORAGE
            if (externalStorageVolumes.length > 1) {
                if (!new File(externalStorageVolumes[1].getAbsolutePath()+"/.torchplus_DoNotDelete").exists()) {
                    // mkdir creates only the last path segment, so this parent has to exist before
                    // .file below. The mkdir result is only logged.
                    Log.d("CREATE_FOLDER_", String.valueOf(new File(externalStorageVolumes[1].getAbsolutePath()+"/.torchplus_DoNotDelete").mkdir()));
                }
                if (!new File(externalStorageVolumes[1].getAbsolutePath()+"/.torchplus_DoNotDelete/.file").exists()) {
                    // The path preferences are written only when this mkdir succeeds. On later
                    // launches, with the folder already present, they keep the values saved the
                    // first time.
                    if (new File(externalStorageVolumes[1].getAbsolutePath()+"/.torchplus_DoNotDelete/.file").mkdir()) {
                        SharedPreferences.Editor editor = prefs.edit();
                        // Removing the whole app-specific tail leaves the secondary volume's root
                        // as its name; the full folder path is saved separately below.
                        editor.putString("pref_ext_storage_name", (externalStorageVolumes[1].getAbsolutePath()+"/.torchplus_DoNotDelete/.file").replace("/Android/data/"+getPackageName()+"/files/.torchplus_DoNotDelete/.file", ""));
                        editor.putString("pref_ext_storage_path", externalStorageVolumes[1].getAbsolutePath()+"/.torchplus_DoNotDelete/.file");
                        editor.apply();
                    }
                }
            }
            // These four steps run parent first because mkdir does not create missing parents:
            // .torchplus before its DoNotDelete child, and that child before .file.
            if (!new File(Environment.getExternalStorageDirectory()+"/.torchplus").exists()) {
                Log.d("CREATE_FOLDER_", String.valueOf(new File(Environment.getExternalStorageDirectory()+"/.torchplus").mkdir()));
            }
            if (!new File(Environment.getExternalStorageDirectory()+"/torchplus").exists()) {
                Log.d("CREATE_FOLDER_", String.valueOf(new File(Environment.getExternalStorageDirectory()+"/torchplus").mkdir()));
            }
            if (!new File(Environment.getExternalStorageDirectory()+"/.torchplus/.torchplus_DoNotDelete").exists()) {
                Log.d("CREATE_FOLDER_", String.valueOf(new File(Environment.getExternalStorageDirectory()+"/.torchplus/.torchplus_DoNotDelete").mkdir()));
            }
            if (!new File(Environment.getExternalStorageDirectory()+"/.torchplus/.torchplus_DoNotDelete/.file").exists()) {
                Log.d("CREATE_FOLDER_", String.valueOf(new File(Environment.getExternalStorageDirectory()+"/.torchplus/.torchplus_DoNotDelete/.file").mkdir()));
            }
        }catch (Exception ignored){

        }
    }

    /**
     * Reloads the color lists before attaching the adapter, since the adapter reads them. The
     * dialog is kept in colorDialog so a grid item can dismiss it.
     */
    private void showThemeColorDialog() {
        colorDialog = new Dialog(this);
        colorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        colorDialog.setContentView(R.layout.dialog_theme_color);

        GridView gridColors = (GridView) colorDialog.findViewById(R.id.gridViewAppColor);

        loadThemeColors();

        gridColors.setAdapter(colorAdapter);
        colorDialog.show();
    }

    /**
     * Collects free-text feedback and passes it to a mail app through ACTION_SENDTO with a mailto:
     * URI, which limits handlers to email clients.
     */
    private void showFeedbackDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_feedback_suggestions);

        // Widens the dialog to the screen width; the height follows its content.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        final TextView  submit   = (TextView) dialog.findViewById(R.id.textViewSubmit);
        final TextView  notnow   = (TextView) dialog.findViewById(R.id.textViewNotNow);
        final EditText  feedBack = (EditText) dialog.findViewById(R.id.editTextFeedback);

        // Both actions start in the accent color; the watcher below recolors submit as the text
        // changes.
        submit.setTextColor(appColor);
        notnow.setTextColor(appColor);

        feedBack.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any non-empty text enables submit in the accent color; clearing the field greys
                // it out and disables it.
                if (charSequence.toString().length() > 0) {
                    submit.setTextColor(appColor);
                    submit.setClickable(true);
                    submit.setEnabled(true);
                } else {
                    submit.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.textColorGrey));
                    submit.setClickable(false);
                    submit.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Reads the text at click time, so the latest edit is what gets sent.
        submit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final String feedback = feedBack.getText().toString();
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:"));
                // The recipient comes from a string resource, and the subject names the app and
                // its package.
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.feedbackEmailID)});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Mail to " + getString(R.string.app_name) + " (" + getPackageName() + ")");
                emailIntent.putExtra(Intent.EXTRA_TEXT, feedback);
                startActivity(emailIntent);
                dialog.dismiss();
            }
        });

        // Closes the dialog without sending anything.
        notnow.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Builds 25 color pairs in theme-number order, index 0 to 24, matching the styles in
     * applySelectedTheme. A new color needs its dark shade and a style at the same index. The
     * lists are replaced rather than appended to, so repeated calls do not duplicate entries.
     */
    private void loadThemeColors() {
        colors     = new ArrayList<>();
        darkColors = new ArrayList<>();

        colors.add(ContextCompat.getColor(this, R.color.colorPrimary));
        darkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark));

        colors.add(ContextCompat.getColor(this, R.color.colorPrimary1));
        darkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark1));

        colors.add(ContextCompat.getColor(this, R.color.colorPrimary2));
        darkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark2));

        colors.add(ContextCompat.getColor(this, R.color.colorPrimary3));
        darkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark3));

        colors.add(ContextCompat.getColor(this, R.color.colorPrimary4));
        darkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark4));

        colors.add(ContextCompat.getColor(this, R.color.colorPrimary5));
        darkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark5));

        colors.add(ContextCompat.getColor(this, R.color.colorPrimary6));
        darkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark6));

        colors.add(ContextCompat.getColor(this, R.color.colorPrimary7));
        darkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark7));

        colors.add(ContextCompat.getColor(this, R.color.colorPrimary8));
        darkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark8));

        colors.add(ContextCompat.getColor(this, R.color.colorPrimary9));
        darkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark9));

        colors.add(ContextCompat.getColor(this, R.color.colorPrimary10));
        darkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark10));

        colors.add(ContextCompat.getColor(this, R.color.colorPrimary11));
        darkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark11));

        colors.add(ContextCompat.getColor(this, R.color.colorPrimary12));
        darkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark12));

        colors.add(ContextCompat.getColor(this, R.color.colorPrimary13));
        darkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark13));

        colors.add(ContextCompat.getColor(this, R.color.colorPrimary14));
        darkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark14));

        colors.add(ContextCompat.getColor(this, R.color.colorPrimary15));
        darkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark15));

        colors.add(ContextCompat.getColor(this, R.color.colorPrimary16));
        darkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark16));

        colors.add(ContextCompat.getColor(this, R.color.colorPrimary17));
        darkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark17));

        colors.add(ContextCompat.getColor(this, R.color.colorPrimary18));
        darkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark18));

        colors.add(ContextCompat.getColor(this, R.color.colorPrimary19));
        darkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark19));

        colors.add(ContextCompat.getColor(this, R.color.colorPrimary20));
        darkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark20));

        colors.add(ContextCompat.getColor(this, R.color.colorPrimary21));
        darkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark21));

        colors.add(ContextCompat.getColor(this, R.color.colorPrimary22));
        darkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark22));

        colors.add(ContextCompat.getColor(this, R.color.colorPrimary23));
        darkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark23));

        colors.add(ContextCompat.getColor(this, R.color.colorPrimary24));
        darkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark24));
    }

    /**
     * Only the PURCHASED state unlocks pro; pending and other states are left alone here. The flag
     * is stored and the views hidden before the acknowledgment is sent.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Saved so later launches and the backup entries see the upgrade without asking
            // billing again.
            AppUtils.putBooleanPref(this, "pref_pro_app_purchased", true);

            hideUpgradeViews();

            // Acknowledgment is requested only for purchases not yet acknowledged; its result goes
            // to acknowledgeListener.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener);
            }
        }
    }

    /**
     * Binds every drawer entry. Each one closes the drawer first and then acts. The upgrade views
     * are stored in fields here for later hiding.
     */
    private void setupDrawerClicks() {

        LinearLayout homeLayout          = (LinearLayout) findViewById(R.id.layHome);
        LinearLayout backupGDriveLayout  = (LinearLayout) findViewById(R.id.layBackupDrive);
        LinearLayout backupDropboxLayout = (LinearLayout) findViewById(R.id.layBackupDropbox);
        LinearLayout settingsLayout      = (LinearLayout) findViewById(R.id.laySettings);
        LinearLayout aboutLayout         = (LinearLayout) findViewById(R.id.layAbout);
        LinearLayout recommendLayout     = (LinearLayout) findViewById(R.id.layShare);
        LinearLayout rateLayout          = (LinearLayout) findViewById(R.id.layRate);
        LinearLayout moreLayout          = (LinearLayout) findViewById(R.id.layMore);
        LinearLayout appColorLayout      = (LinearLayout) findViewById(R.id.layAppColor);
        LinearLayout appIconLayout       = (LinearLayout) findViewById(R.id.layHideIcon);
        // Kept as fields because hideUpgradeViews runs later from billing callbacks and from
        // onCreate.
        upgradeLayout                    = (LinearLayout) findViewById(R.id.layUpgradeToPro);
        upgradeView                      = findViewById(R.id.viewUpgradeToPro);

        homeLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(navigationView);
            }
        });

        backupGDriveLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(navigationView);
                // The pro flag is read on each click, so a purchase made in this session unlocks
                // the backup entries without a restart.
                if (AppUtils.getBooleanPref(MainActivity.this, "pref_pro_app_purchased", false)) {
                    startActivity(new Intent(MainActivity.this, BackupDriveActivity.class));
                } else {
                    showUpgradeDialog();
                }
            }
        });

        backupDropboxLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(navigationView);
                if (AppUtils.getBooleanPref(MainActivity.this, "pref_pro_app_purchased", false)) {
                    startActivity(new Intent(MainActivity.this, BackupDropboxActivity.class));
                } else {
                    showUpgradeDialog();
                }
            }
        });

        settingsLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(navigationView);
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });

        aboutLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(navigationView);
                // A new about dialog is built on every click; only its OK text takes the accent
                // color.
                final Dialog dialog = new Dialog(MainActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_about);

                TextView version = (TextView) dialog.findViewById(R.id.textViewAppVersion);
                version.setText("1.1.6");

                TextView butOk = (TextView) dialog.findViewById(R.id.textView2);
                butOk.setTextColor(appColor);
                butOk.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        recommendLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(navigationView);
                shareApp();
            }
        });

        rateLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(navigationView);
                showRateDialog();
            }
        });

        moreLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(navigationView);
                try {
                    // The market: scheme needs a store app. When no app handles it,
                    // ActivityNotFoundException triggers the web address fallback with the same
                    // developer id.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:" + getString(R.string.dev_pub_account))));
                } catch (android.content.ActivityNotFoundException ignored) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/developer?id=" + getString(R.string.dev_pub_account))));
                }
            }
        });

        appColorLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(navigationView);
                showThemeColorDialog();
            }
        });

        appIconLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(navigationView);
                startActivity(new Intent(MainActivity.this, HideAppIconActivity.class));
            }
        });

        upgradeLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(navigationView);
                showUpgradeDialog();
            }
        });
    }

    /**
     * Tab order follows insertion order: images, then the hidden folders fragment under the videos
     * title, then files.
     */
    private void setupViewPager() {
        TabsPagerAdapter adapter = new TabsPagerAdapter(super.getSupportFragmentManager());
        adapter.addFragment(new ImagesFolderFragment(), getString(R.string.strImages));
        adapter.addFragment(new HiddenFoldersFragment(), getString(R.string.strVideos));
        // The third title is a literal, not a string resource.
        adapter.addFragment(new FilesFragment(), "Files");
        viewPager.setAdapter(adapter);
        // Links the tabs to the pages so that the tab titles come from the adapter.
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Builds a new client for each call, with pending purchases enabled. After a successful setup
     * it queries the product; a failed setup or a later disconnect shows the same failure message.
     */
    private void startBillingConnection() {
        billingClient = BillingClient.newBuilder(MainActivity.this)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        // Connection is asynchronous; nothing billing-related happens until onBillingSetupFinished
        // reports OK.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryProductDetails();
                } else {
                    AppUtils.showMessageDialog(MainActivity.this, getString(R.string.strFailedToPurchaseData));
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                AppUtils.showMessageDialog(MainActivity.this, getString(R.string.strFailedToPurchaseData));
            }
        });
    }

    /**
     * Launches the purchase flow for the detail whose id matches the pro product and skips any
     * other ids. Only the launch's immediate response code is checked here; the purchase outcome
     * arrives later in onPurchasesUpdated.
     */
    private void onProductDetails(BillingResult billingResult, List productDetailsList) {
        // Process the result.
        for (ProductDetails productDetails : (List<ProductDetails>) productDetailsList) {
            if (productDetails.getProductId().equals("torch_plus_pro_upgrade")) {

                // The flow takes a list of product params; here it holds the single matched
                // product.
                ImmutableList productDetailsParamsList =
                        ImmutableList.of(BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .build());

                // Launch the billing flow
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();

                // Codes that handleBillingResponse does not list, such as OK, show nothing,
                // because a successful launch hands control to the purchase screen.
                handleBillingResponse(billingClient.launchBillingFlow(MainActivity.this, billingFlowParams).getResponseCode());
            }
        }
    }

    /**
     * Routes purchase results. OK with a list sends each purchase to handlePurchase, and a cancel
     * shows a message. ITEM_ALREADY_OWNED is treated as a restore. Anything else, including OK
     * with a null list, shows the failure message.
     */
    private void onPurchasesUpdated(BillingResult billingResult, List list) {
        // The null check keeps an OK result without purchases out of the loop; that case falls
        // through to the final else.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            for (Purchase purchase : (List<Purchase>) list) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            AppUtils.showMessageDialog(MainActivity.this, getString(R.string.strPurchaseCancelled));
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // Purchase restored
            handleBillingResponse(billingResult.getResponseCode());
        } else {
            // Handle any other error codes.
            AppUtils.showMessageDialog(MainActivity.this, getString(R.string.strFailedToPurchaseData));
        }
    }

    /**
     * Static because it touches no activity state. It logs whatever the result code is.
     */
    private static void onPurchaseAcknowledged(BillingResult billingResult) {
        // Purchase acknowledged..
        Log.d("IN_APP","Purchase acknowledged!");
    }

    /**
     * Requests details for the single in-app product id. The answer arrives asynchronously in
     * onProductDetails.
     */
    private void queryProductDetails() {
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                                ImmutableList.of(
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId("torch_plus_pro_upgrade")
                                                // to get an inapp item, use ProductType.INAPP
                                                .setProductType("inapp")
                                                .build())
                        )
                        .build();
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, list) -> onProductDetails(billingResult, list));
    }

    /**
     * Maps a response code to UI. The six listed unavailable or error codes show the failure
     * message, and ITEM_ALREADY_OWNED restores pro. Any other code, including OK and
     * USER_CANCELED, does nothing here.
     */
    private void handleBillingResponse(int statusCode) {
        switch (statusCode) {
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                // Show failed message
                AppUtils.showMessageDialog(MainActivity.this, getString(R.string.strFailedToPurchaseData));
                break;
            // Reached from the launch result or from onPurchasesUpdated. It stores the same flag
            // as a fresh purchase, so a reinstall regains pro.
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                // hide upgrade layout
                AppUtils.putBooleanPref(MainActivity.this, "pref_pro_app_purchased", true);
                hideUpgradeViews();
                AppUtils.showMessageDialog(MainActivity.this, getString(R.string.strPurchaseRestored));
                break;
        }
    }

    /**
     * Both views are assigned in setupDrawerClicks, so this depends on that method having run.
     */
    private void hideUpgradeViews() {
        upgradeLayout.setVisibility(View.GONE);
        upgradeView.setVisibility(View.GONE);
    }

    /**
     * Must run before setContentView, because a theme set later does not restyle views already
     * inflated. For example, number 3 selects AppTheme3; any value outside 0 to 24 matches no
     * branch and leaves the current theme.
     */
    private void applySelectedTheme() {
        if (themeIndex == 0) setTheme(R.style.AppTheme);
        if (themeIndex == 1) setTheme(R.style.AppTheme1);
        if (themeIndex == 2) setTheme(R.style.AppTheme2);
        if (themeIndex == 3) setTheme(R.style.AppTheme3);
        if (themeIndex == 4) setTheme(R.style.AppTheme4);
        if (themeIndex == 5) setTheme(R.style.AppTheme5);
        if (themeIndex == 6) setTheme(R.style.AppTheme6);
        if (themeIndex == 7) setTheme(R.style.AppTheme7);
        if (themeIndex == 8) setTheme(R.style.AppTheme8);
        if (themeIndex == 9) setTheme(R.style.AppTheme9);
        if (themeIndex == 10) setTheme(R.style.AppTheme10);
        if (themeIndex == 11) setTheme(R.style.AppTheme11);
        if (themeIndex == 12) setTheme(R.style.AppTheme12);
        if (themeIndex == 13) setTheme(R.style.AppTheme13);
        if (themeIndex == 14) setTheme(R.style.AppTheme14);
        if (themeIndex == 15) setTheme(R.style.AppTheme15);
        if (themeIndex == 16) setTheme(R.style.AppTheme16);
        if (themeIndex == 17) setTheme(R.style.AppTheme17);
        if (themeIndex == 18) setTheme(R.style.AppTheme18);
        if (themeIndex == 19) setTheme(R.style.AppTheme19);
        if (themeIndex == 20) setTheme(R.style.AppTheme20);
        if (themeIndex == 21) setTheme(R.style.AppTheme21);
        if (themeIndex == 22) setTheme(R.style.AppTheme22);
        if (themeIndex == 23) setTheme(R.style.AppTheme23);
        if (themeIndex == 24) setTheme(R.style.AppTheme24);
    }

    /**
     * Gives each drawer icon a fixed color, except the app-color icon, which takes the accent. All
     * 11 labels get one shared text color.
     */
    private void applyIconTints() {

        ImageView home         = (ImageView) findViewById(R.id.imageViewHome);
        ImageView settings     = (ImageView) findViewById(R.id.imageViewSettingsD);
        ImageView appColor     = (ImageView) findViewById(R.id.imageViewAppColor);
        ImageView hideIcon     = (ImageView) findViewById(R.id.imageViewHideIcon);
        ImageView about        = (ImageView) findViewById(R.id.imageViewAbout);
        ImageView share        = (ImageView) findViewById(R.id.imageViewShare);
        ImageView rate         = (ImageView) findViewById(R.id.imageViewRate);
        ImageView upgradeToPro = (ImageView) findViewById(R.id.imageViewUpgradeToPro);

        TextView homeT         = (TextView) findViewById(R.id.textViewHome);
        TextView driveT        = (TextView) findViewById(R.id.textViewBackupDrive);
        TextView dropboxT      = (TextView) findViewById(R.id.textViewBackupDropbox);
        TextView settingsT     = (TextView) findViewById(R.id.textViewSettings);
        TextView appColorT     = (TextView) findViewById(R.id.textViewAppColor);
        TextView hideIconT     = (TextView) findViewById(R.id.textViewHideIcon);
        TextView aboutT        = (TextView) findViewById(R.id.textViewAbout);
        TextView shareT        = (TextView) findViewById(R.id.textViewShare);
        TextView rateT         = (TextView) findViewById(R.id.textViewRate);
        TextView moreT         = (TextView) findViewById(R.id.textViewMore);
        TextView upgradeToProT = (TextView) findViewById(R.id.textViewUpgradeToPro);

        int defaultColor = ContextCompat.getColor(MainActivity.this, R.color.textColorSemiDark);

        home.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.colorIcon1));
        // The local ImageView named appColor shadows the field, so this.appColor is needed to
        // reach the color int.
        appColor.setColorFilter(this.appColor);
        hideIcon.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.colorIcon2));
        settings.setColorFilter(ContextCompat.getColor(MainActivity.this,R.color.colorIcon3));
        about.setColorFilter(ContextCompat.getColor(MainActivity.this,R.color.colorIcon4));
        share.setColorFilter(ContextCompat.getColor(MainActivity.this,R.color.colorIcon5));
        rate.setColorFilter(ContextCompat.getColor(MainActivity.this,R.color.colorIcon6));
        upgradeToPro.setColorFilter(ContextCompat.getColor(MainActivity.this,R.color.colorIcon7));

        homeT.setTextColor(defaultColor);
        driveT.setTextColor(defaultColor);
        dropboxT.setTextColor(defaultColor);
        settingsT.setTextColor(defaultColor);
        appColorT.setTextColor(defaultColor);
        hideIconT.setTextColor(defaultColor);
        aboutT.setTextColor(defaultColor);
        shareT.setTextColor(defaultColor);
        rateT.setTextColor(defaultColor);
        moreT.setTextColor(defaultColor);
        upgradeToProT.setTextColor(defaultColor);
    }

    /**
     * Tints the dialog's shapes and texts with the accent. On upgrade it checks connectivity
     * before starting billing; when offline, the dialog stays open and a message is shown.
     */
    private void showUpgradeDialog() {
        final Dialog dialog = new Dialog(MainActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_upgrade_to_pro);

        if (dialog.getWindow() != null) {
            // Widens the dialog to the screen width; the height follows its content.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        LinearLayout roundBorderLay = (LinearLayout) dialog.findViewById(R.id.layRoundBorder);
        TextView     upgradeButton  = (TextView) dialog.findViewById(R.id.buttonUpgrade);
        ImageView    halfCircle     = (ImageView) dialog.findViewById(R.id.imageViewHalfCircle);

        // SRC_ATOP keeps the drawable's shape and alpha and paints the accent over its opaque
        // pixels.
        halfCircle.getBackground().setColorFilter(appColor, PorterDuff.Mode.SRC_ATOP);

        TextView     propeeText     = (TextView) dialog.findViewById(R.id.textViewUpgradeToProTag);
        propeeText.setTextColor(appColor);

        roundBorderLay.getBackground().setColorFilter(appColor, PorterDuff.Mode.SRC_ATOP);
        upgradeButton.getBackground().setColorFilter(appColor, PorterDuff.Mode.SRC_ATOP);
        propeeText.setTextColor(appColor);

        // UPGRADE
        upgradeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

                if (AppUtils.isNetworkAvailable(MainActivity.this)) {
                    // The dialog closes as billing starts; the purchase screen appears only after
                    // setup and the product query succeed.
                    startBillingConnection();
                    dialog.dismiss();
                } else {
                    AppUtils.showMessageDialog(MainActivity.this, getString(R.string.strInterConnOffline));
                }
            }
        });
        dialog.show();
    }

    // Storage Permissions
    private void checkStoragePermission() {
        // API 30 and above uses all-files access, API 23 to 29 the runtime WRITE_EXTERNAL_STORAGE
        // permission with request 101, and older releases the install-time grant. In every branch,
        // folder creation waits until access is held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                createStorageFolders();
            } else {
                showAllFilesAccessDialog();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Android 6.0 and above need to request dangerous permission
            // When the permission is missing, folders are created later in
            // onRequestPermissionsResult, not here.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
            } else {
                createStorageFolders();
            }
        } else { // Below Android 6.0, no need to have user granted permission
            createStorageFolders();
        }
    }

    // RATE APP PROMPT
    private void checkRateAppPrompt() {
        // show rating after 10 launches
        String ratingMessage = AppUtils.getStringPref(MainActivity.this, "rate_app", "LATER");
        // The count climbs from 0 to 9 over the first nine launches. On the tenth launch, with the
        // count at 9, the dialog shows and the count resets to 0, but only while the answer is
        // still LATER. After NEVER or RATED the count stays at 9 and no prompt appears.
        int launchCount = AppUtils.getIntPref(MainActivity.this, "rate_app_count", 0);
        if (launchCount < 9) {
            launchCount++;
            // Stored on each early launch, so the count survives restarts.
            AppUtils.putIntPref(MainActivity.this, "rate_app_count", launchCount);
        } else {
            if (ratingMessage.equals("LATER")) {
                // Reset before the dialog shows, so closing it without an answer brings the prompt
                // back ten launches later.
                AppUtils.putIntPref(MainActivity.this, "rate_app_count", 0);
                showRateDialog();
            }
        }
    }

    /**
     * Sends plain text through a chooser so the user picks the target app. The message joins four
     * string resources with spaces.
     */
    private void shareApp() {
        String shareMessage = getString(R.string.strInstall) + " " + getResources().getString(R.string.app_name)
                + " " + getString(R.string.strThisAppCanHide) + " " + getString(R.string.strPlayStoreLink);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        startActivity(Intent.createChooser(sendIntent, getString(R.string.strShareVia)));
    }

    /**
     * The star value decides the path: 3 or fewer leads to the feedback dialog, and above 3 stores
     * RATED and opens the store link. Only the never link stores NEVER. Low ratings and plain
     * dismissal leave LATER, so the prompt can return.
     */
    private void showRateDialog() {
        final Dialog dialog = new Dialog(MainActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rate_app);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        final TextView  title     = (TextView)  dialog.findViewById(R.id.textViewTitle);
        final TextView  des       = (TextView)  dialog.findViewById(R.id.textViewDescription);
        final RatingBar rating    = (RatingBar) dialog.findViewById(R.id.ratingBar1);
        Button          rate      = (Button)    dialog.findViewById(R.id.btnRate);
        TextView        never     = (TextView)  dialog.findViewById(R.id.textViewNever);

        // The rate button takes the accent color from the saved theme.
        rate.setBackgroundColor(appColor);

        never.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // NEVER stops checkRateAppPrompt from showing the dialog on any later launch.
                AppUtils.putStringPref(MainActivity.this, "rate_app", "NEVER");
                dialog.dismiss();
            }
        });

        rating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean b) {
                // Compared as a float, so a rating of 3.5 already takes the second title and
                // description.
                if (rating <= 3.0) {
                    title.setText(getString(R.string.strRateDialogTitle1));
                    des.setText(getString(R.string.strRateDialogDescription1));
                } else {
                    title.setText(getString(R.string.strRateDialogTitle2));
                    des.setText(getString(R.string.strRateDialogDescription2));
                }
            }
        });

        rate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The cast truncates, so a rating of 3.5 counts as 3 here and leads to the
                // feedback dialog.
                if ((int) rating.getRating() <= 3) {
                    showFeedbackDialog();
                } else {
                    // to rate
                    AppUtils.putStringPref(MainActivity.this, "rate_app", "RATED");
                    // Opens the store link stored in resources with ACTION_VIEW, after RATED has
                    // been saved.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.strPlayStoreLink))));
                }
            }
        });
        dialog.show();
    }

    /**
     * Request 102 comes from the all-files settings screen. Folder creation is attempted on return
     * regardless of resultCode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 102) {
            createStorageFolders();
        }
    }

    /**
     * Back first closes an open drawer; only when the drawer is closed does the default handling
     * take over.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Order matters. Preferences and theme come first so the theme applies when the layout
     * inflates. Views are bound next. The header color and tints need the inflated layout, and
     * setupDrawerClicks must run before the final hideUpgradeViews call.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences("preferences", MODE_PRIVATE);
        // The theme number and the accent color are stored together by the color grid, so they
        // normally agree.
        themeIndex = prefs.getInt("pref_selected_app_number", 0);
        appColor = prefs.getInt("pref_selected_app_color", ContextCompat.getColor(MainActivity.this, R.color.colorPrimary));

        applySelectedTheme();

        AppUtils.applyAppLocale(this);

        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.app_name));
        }

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's drawer icon to the drawer's open state; syncState sets its
        // initial look.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.strNavigationDraweOpen, R.string.strNavigationDraweClose);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);

        // The helper must exist before createDefaultFolders queries it.
        database = new TorchPlusDbHelper(this);

        applyHeaderColor();

        // This may show a dialog or a permission prompt; onCreate continues without waiting for
        // the answer.
        checkStoragePermission();

        applyIconTints();

        setupDrawerClicks();

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.tablayout);
        // The tab strip takes the saved accent, matching the drawer header.
        tabLayout.setBackgroundColor(appColor);

        // Create default folders
        createDefaultFolders();
        // Built after the default folders are inserted.
        setupViewPager();

        checkRateAppPrompt();// show rating after 10 launches

        // hide upgrade layout and view
        if (AppUtils.getBooleanPref(MainActivity.this, "pref_pro_app_purchased", false)) {
            // A stored pro flag hides the upgrade entry on each launch; a new purchase hides it
            // through handlePurchase instead.
            hideUpgradeViews();
        }
    }

    /**
     * Only request 101 is handled. An empty result array, which happens when the request is
     * interrupted, counts as denied and shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 101: // Storage Permission Request
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // WRITE_EXTERNAL_STORAGE Permission Granted
                    createStorageFolders();
                } else { // Write External Storage Permission is not granted
                    Toast.makeText(this, getString(R.string.strWriteExternalStoragePermissionIsNecessaryForApp), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
