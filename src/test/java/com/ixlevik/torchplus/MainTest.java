/*
 * Robolectric tests that drive MainActivity, the vault home, and check what it leaves behind: its
 * tabs, the default folder rows in the database, the storage folders made once all-files access is
 * granted, the drawer rows, the theme colour picker, the rating and feedback dialogs, the billing
 * results and back handling. setUp gives every test a stored PIN "1234", one registered external
 * directory and the all-files app-op in its default, ungranted mode, so the access dialog shows
 * unless a test changes the mode first. Each test then reads results from the shared "preferences"
 * file, from the latest Robolectric dialog and from the intents the shadow activity recorded.
 */
package com.ixlevik.torchplus;

import static com.ixlevik.torchplus.TestHelpers.idle;
import static com.ixlevik.torchplus.TestHelpers.openHome;
import static com.ixlevik.torchplus.TestHelpers.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.material.tabs.TabLayout;
import com.ixlevik.torchplus.activities.BackupDriveActivity;
import com.ixlevik.torchplus.activities.BackupDropboxActivity;
import com.ixlevik.torchplus.activities.HideAppIconActivity;
import com.ixlevik.torchplus.activities.MainActivity;
import com.ixlevik.torchplus.activities.SettingsActivity;
import com.ixlevik.torchplus.plus.FilesFragment;
import com.ixlevik.torchplus.plus.HiddenFoldersFragment;
import com.ixlevik.torchplus.plus.ImagesFolderFragment;
import com.ixlevik.torchplus.plus.TabsPagerAdapter;
import com.ixlevik.torchplus.utils.CircularImageView;
import com.ixlevik.torchplus.utils.TorchPlusDbHelper;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;

/** The vault home (MainActivity), its drawer, theme colours, rating, upgrade to pro. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * The Robolectric application, used to reach system services (app ops, connectivity) and the
     * preferences file.
     */
    private Application app;
    /**
     * The same "preferences" file the activity writes, so keys such as pref_selected_app_color or
     * pref_pro_app_purchased can be checked directly after a tap.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Registers Picasso's content provider by hand, so Picasso has a context by the time the
        // screens load images.
        Robolectric.setupContentProvider(PicassoProvider.class);
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("preferences", 0);
        // commit() writes at once, so the PIN is already stored before any activity is built in
        // the test.
        prefs.edit().putString("password", "1234").commit();
        // A device always lists its primary shared storage among the external dirs; Robolectric starts with none.
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getAbsolutePath());
        // Fresh install: all-files access not granted yet.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode("android:manage_external_storage",
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_DEFAULT);
    }

    /**
     * Taps the view with that id on the given activity, then calls idle() so that work posted by
     * the tap (dialogs, started activities) can run before the caller asserts.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Text of the message view in the most recent dialog. It fails with an exception if no dialog
     * was shown or that dialog has no android.R.id.message view. The billing tests use it to read
     * the outcome message.
     */
    private static String latestMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void homeOpensWithThreeTabsDefaultFoldersAndStorageFolders() {
        // Three pager pages in a fixed order: images, hidden folders, files. The tab strip must
        // show the same count.
        MainActivity activity = openHome();

        assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle());
        TabsPagerAdapter adapter = (TabsPagerAdapter) ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter();
        assertEquals(3, adapter.getCount());
        assertTrue(adapter.getItem(0) instanceof ImagesFolderFragment);
        assertTrue(adapter.getItem(1) instanceof HiddenFoldersFragment);
        assertTrue(adapter.getItem(2) instanceof FilesFragment);
        assertEquals(3, ((TabLayout) activity.findViewById(R.id.tablayout)).getTabCount());

        // A second helper on the same database reads the default image, video and file folders
        // that the first launch seeded.
        TorchPlusDbHelper db = new TorchPlusDbHelper(activity);
        assertTrue(db.existsFoldersImage("My Images"));
        assertTrue(db.existsFoldersVideo("My Videos"));
        assertTrue(db.existsFoldersFile("My Files"));

        // The all-files-access dialog: Proceed opens the system page; coming back creates the storage folders.
        AlertDialog access = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button is Proceed. The system page is started for a result, so its intent
        // is read with getNextStartedActivityForResult and not with getNextStartedActivity.
        access.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        // Feeding RESULT_OK back to the activity stands for the user returning from the system
        // page. This is the step that creates the folders checked below.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);

        File storage = Environment.getExternalStorageDirectory();
        assertTrue(new File(storage, ".torchplus/.torchplus_DoNotDelete/.file").isDirectory());
        assertTrue(new File(storage, "torchplus").isDirectory());
        assertNotNull(prefs.getString("pref_int_storage_name", null));

        // A second launch adds no second set of default folders.
        openHome();
        // Exactly one row per folder table after two launches, so the seeding does not repeat on a
        // later start.
        assertEquals(1, db.queryFoldersImages().getCount());
        assertEquals(1, db.queryFoldersVideos().getCount());
        assertEquals(1, db.queryFoldersFiles().getCount());
    }

    @Test
    public void homeWithAllFilesAccessAlreadyGrantedMakesTheStorageFoldersWithoutAsking() {
        // Overrides setUp's MODE_DEFAULT before launch, so the activity finds access already
        // granted.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode("android:manage_external_storage",
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        openHome();

        // No dialog at all was shown: getLatestDialog is null only when none was ever created in
        // this test.
        assertNull(ShadowDialog.getLatestDialog());
        File storage = Environment.getExternalStorageDirectory();
        assertTrue(new File(storage, ".torchplus/.torchplus_DoNotDelete/.file").isDirectory());
        assertTrue(new File(storage, "torchplus").isDirectory());
    }

    @Test
    public void themeColourDialogShowsTwentyFiveDotsAndRecreatesInTheChosenTheme() {
        // A controller is kept here in place of openHome, because after the theme change
        // controller.get() returns the recreated activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        MainActivity activity = controller.get();
        click(activity, R.id.layAppColor);

        Dialog colours = ShadowDialog.getLatestDialog();
        GridView grid = colours.findViewById(R.id.gridViewAppColor);
        // 25 colour entries. With no colour stored yet, the tick is on entry 0 and hidden on the
        // others, for example entry 5.
        assertEquals(25, grid.getAdapter().getCount());
        View first = grid.getAdapter().getView(0, null, grid);
        assertTrue(first.findViewById(R.id.viewColor1) instanceof CircularImageView);
        assertEquals(View.VISIBLE, first.findViewById(R.id.ImageViewColor1).getVisibility());
        assertEquals(View.GONE, grid.getAdapter().getView(5, null, grid).findViewById(R.id.ImageViewColor1).getVisibility());

        // A freshly built row for position 5 is clicked. Choosing it stores colorPrimary5,
        // colorPrimaryDark5 and the number 5, and closes the dialog.
        grid.getAdapter().getView(5, null, grid).performClick();
        idle();

        int chosen = ContextCompat.getColor(activity, R.color.colorPrimary5);
        assertEquals(chosen, prefs.getInt("pref_selected_app_color", 0));
        assertEquals(ContextCompat.getColor(activity, R.color.colorPrimaryDark5), prefs.getInt("pref_selected_app_color_dark", 0));
        assertEquals(5, prefs.getInt("pref_selected_app_number", 0));
        assertFalse(colours.isShowing());

        // Recreated in AppTheme5: its colorPrimary, and the tick now on the chosen dot.
        assertTrue(controller.get() != activity);
        // From here on the test works on the new instance. The old one no longer reflects the
        // chosen theme.
        activity = controller.get();
        assertEquals(chosen, ((ColorDrawable) activity.findViewById(R.id.tablayout).getBackground()).getColor());
        TypedValue primary = new TypedValue();
        // The new instance's theme resolves colorPrimary to the chosen colour, and the tab strip
        // background uses the same value.
        activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, primary, true);
        assertEquals(chosen, primary.data);
        click(activity, R.id.layAppColor);
        grid = ShadowDialog.getLatestDialog().findViewById(R.id.gridViewAppColor);
        // Reopened, the picker now ticks entry 5 and clears entry 0, so the tick follows
        // pref_selected_app_number.
        assertEquals(View.VISIBLE, grid.getAdapter().getView(5, null, grid).findViewById(R.id.ImageViewColor1).getVisibility());
        assertEquals(View.GONE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.ImageViewColor1).getVisibility());
    }

    @Test
    public void drawerRowsOpenTheirScreensAndDialogs() throws Exception {
        MainActivity activity = openHome();
        // Drops the intents recorded during launch, so each later check reads the intent started
        // by the row just tapped.
        shadowOf(activity).clearNextStartedActivities();

        click(activity, R.id.layAbout);
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals("1.1.6", ((TextView) about.findViewById(R.id.textViewAppVersion)).getText().toString());
        // The about dialog closes when its textView2 is tapped.
        about.findViewById(R.id.textView2).performClick();
        assertFalse(about.isShowing());

        click(activity, R.id.layShare);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Share starts a chooser that wraps an ACTION_SEND intent in EXTRA_INTENT, and the shared
        // text contains the store link string.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(activity.getString(R.string.strPlayStoreLink)));

        click(activity, R.id.layMore);
        assertEquals("market://search?q=pub:" + activity.getString(R.string.dev_pub_account),
                shadowOf(activity).getNextStartedActivity().getData().toString());

        click(activity, R.id.laySettings);
        // started(activity) gives the class name of the next activity the home screen started.
        assertEquals(SettingsActivity.class.getName(), started(activity));
        click(activity, R.id.layHideIcon);
        assertEquals(HideAppIconActivity.class.getName(), started(activity));

        // Not pro: the backup rows offer the upgrade instead of opening.
        click(activity, R.id.layBackupDrive);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.buttonUpgrade));
        ShadowDialog.getLatestDialog().dismiss();
        click(activity, R.id.layBackupDropbox);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.buttonUpgrade));
        ShadowDialog.getLatestDialog().dismiss();

        // Same activity instance, no relaunch: once the flag is stored, the backup rows open their
        // screens. This shows the pro check reads the preference on each tap.
        prefs.edit().putBoolean("pref_pro_app_purchased", true).commit();
        click(activity, R.id.layBackupDrive);
        assertEquals(BackupDriveActivity.class.getName(), started(activity));
        click(activity, R.id.layBackupDropbox);
        assertEquals(BackupDropboxActivity.class.getName(), started(activity));
    }

    @Test
    public void rateDialogLowStarsLeadToFeedbackMailHighStarsToStoreNeverIsStored() {
        MainActivity activity = openHome();

        click(activity, R.id.layRate);
        Dialog rate = ShadowDialog.getLatestDialog();
        TextView title = rate.findViewById(R.id.textViewTitle);
        ((RatingBar) rate.findViewById(R.id.ratingBar1)).setRating(2);
        assertEquals(activity.getString(R.string.strRateDialogTitle1), title.getText().toString());
        ((RatingBar) rate.findViewById(R.id.ratingBar1)).setRating(5);
        assertEquals(activity.getString(R.string.strRateDialogTitle2), title.getText().toString());
        ((RatingBar) rate.findViewById(R.id.ratingBar1)).setRating(3);
        // 3 stars takes the feedback branch, while the 4-star case further down goes to the store.
        // The split therefore lies between 3 and 4.
        rate.findViewById(R.id.btnRate).performClick();
        assertFalse(rate.isShowing());

        // Feedback: Submit stays disabled while the text is empty, then sends a mail.
        Dialog feedback = ShadowDialog.getLatestDialog();
        TextView submit = feedback.findViewById(R.id.textViewSubmit);
        assertFalse(submit.isEnabled());
        EditText text = feedback.findViewById(R.id.editTextFeedback);
        text.setText("More colours");
        assertTrue(submit.isEnabled());
        // Clearing the text disables Submit again, so the button follows every text change and not
        // only the first.
        text.setText("");
        assertFalse(submit.isEnabled());
        text.setText("More colours");
        submit.performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        // The mail goes to the feedback address as the first EXTRA_EMAIL entry and carries the
        // typed text as its body. Sending it also closes the dialog.
        assertEquals(activity.getString(R.string.feedbackEmailID), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("More colours", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(feedback.isShowing());

        click(activity, R.id.layRate);
        rate = ShadowDialog.getLatestDialog();
        ((RatingBar) rate.findViewById(R.id.ratingBar1)).setRating(4);
        rate.findViewById(R.id.btnRate).performClick();
        assertEquals(activity.getString(R.string.strPlayStoreLink), shadowOf(activity).getNextStartedActivity().getDataString());
        // Choosing the store also stores "RATED" under rate_app.
        assertEquals("RATED", prefs.getString("rate_app", null));

        click(activity, R.id.layRate);
        rate = ShadowDialog.getLatestDialog();
        // Never stores "NEVER" under rate_app and closes the dialog. The tenth-launch test relies
        // on that value.
        rate.findViewById(R.id.textViewNever).performClick();
        assertEquals("NEVER", prefs.getString("rate_app", null));
        assertFalse(rate.isShowing());
    }

    @Test
    public void upgradeThroughTheStandInStoreIsCancelledOrOfflineAndStaysUnpaid() {
        MainActivity activity = openHome();

        // With a network present, the upgrade button leads to the cancelled message. The pro flag
        // stays unset and the upgrade row stays visible.
        click(activity, R.id.layUpgradeToPro);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonUpgrade).performClick();
        idle();
        assertEquals(activity.getString(R.string.strPurchaseCancelled), latestMessage());
        assertFalse(prefs.getBoolean("pref_pro_app_purchased", false));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layUpgradeToPro).getVisibility());

        // A null active network makes the connectivity check fail, so the same button shows the
        // offline message in its place.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        click(activity, R.id.layUpgradeToPro);
        Dialog upgrade = ShadowDialog.getLatestDialog();
        upgrade.findViewById(R.id.buttonUpgrade).performClick();
        idle();
        assertEquals(activity.getString(R.string.strInterConnOffline), latestMessage());
        assertFalse(prefs.getBoolean("pref_pro_app_purchased", false));
    }

    @Test
    public void aPurchaseDeliveredToTheAppHidesTheUpgradeRowsAndUnlocksBackups() throws Exception {
        MainActivity activity = openHome();
        click(activity, R.id.layUpgradeToPro);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonUpgrade).performClick();
        idle();

        // The store calls the listener the app gave its BillingClient.
        PurchasesUpdatedListener listener =
                (PurchasesUpdatedListener) field(activity, MainActivity.class, "purchasesUpdatedListener");
        // An OK result carrying one purchase in PURCHASED state.
        listener.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(new Purchase("token", Purchase.PurchaseState.PURCHASED, false)));
        idle();

        // Delivery stores the pro flag and hides both the upgrade row and its divider view.
        assertTrue(prefs.getBoolean("pref_pro_app_purchased", false));
        assertEquals(View.GONE, activity.findViewById(R.id.layUpgradeToPro).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.viewUpgradeToPro).getVisibility());
        shadowOf(activity).clearNextStartedActivities();
        click(activity, R.id.layBackupDrive);
        assertEquals(BackupDriveActivity.class.getName(), started(activity));

        // Next launch stays pro.
        assertEquals(View.GONE, openHome().findViewById(R.id.layUpgradeToPro).getVisibility());
    }

    @Test
    public void anItemAlreadyOwnedIsRestored() throws Exception {
        MainActivity activity = openHome();
        PurchasesUpdatedListener listener =
                (PurchasesUpdatedListener) field(activity, MainActivity.class, "purchasesUpdatedListener");
        // ITEM_ALREADY_OWNED with a null purchase list is enough to restore pro and show the
        // restored message.
        listener.onPurchasesUpdated(BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED).build(), null);
        idle();
        assertEquals(activity.getString(R.string.strPurchaseRestored), latestMessage());
        assertTrue(prefs.getBoolean("pref_pro_app_purchased", false));
        assertEquals(View.GONE, activity.findViewById(R.id.layUpgradeToPro).getVisibility());
    }

    @Test
    public void rateDialogComesOnTheTenthLaunchUnlessNever() {
        // Each of the first nine launches raises rate_app_count by one, from 1 up to 9.
        for (int i = 1; i <= 9; i++) {
            openHome();
            assertEquals(i, prefs.getInt("rate_app_count", 0));
        }
        Dialog before = ShadowDialog.getLatestDialog();
        openHome();
        Dialog rate = ShadowDialog.getLatestDialog();
        // The rate dialog must be new on the tenth launch (not a leftover from an earlier one),
        // and it carries the rating bar. The counter is then reset to 0.
        assertTrue(rate != before && rate.findViewById(R.id.ratingBar1) != null);
        assertEquals(0, prefs.getInt("rate_app_count", -1));

        // Counter at 9 with "NEVER": the next launch would be the tenth, yet whatever dialog is
        // latest has no rating bar.
        prefs.edit().putInt("rate_app_count", 9).putString("rate_app", "NEVER").commit();
        openHome();
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.ratingBar1));
    }

    @Test
    public void backClosesTheDrawerBeforeLeaving() {
        MainActivity activity = openHome();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The drawer is opened without animation, so it is fully open before back is pressed.
        drawer.openDrawer(GravityCompat.START, false);
        idle();

        activity.onBackPressed();
        // The drawer slides shut over the next frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // computeScroll advances the drawer's scroller so the close reaches its end state before
        // the check.
        drawer.computeScroll();
        idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());

        // With the drawer shut, back finishes the activity.
        activity.onBackPressed();
        idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * Reads a private field through reflection. It looks the field up on owner, not on target's
     * runtime class, because the field is declared there. A renamed field throws
     * NoSuchFieldException and fails the test.
     */
    private static Object field(Object target, Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
