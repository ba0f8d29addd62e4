/*
 * Robolectric tests for SettingsActivity and the screens it opens: PIN change, security question
 * change, hiding the launcher icon, device admin and restoring vault files. There is no shared
 * setup: each test writes the preferences it needs through AppUtils, builds the activities itself,
 * and checks preferences, PackageManager and DevicePolicyManager state, recorded intents, toasts
 * and dialogs. The restore tests replace the AsyncTask executor with Runnable::run, so the whole
 * restore runs inside the confirming click and its results can be checked right after it.
 */
package com.ixlevik.torchplus;

import static com.ixlevik.torchplus.TestHelpers.clickPositive;
import static com.ixlevik.torchplus.TestHelpers.hiddenCount;
import static com.ixlevik.torchplus.TestHelpers.idle;
import static com.ixlevik.torchplus.TestHelpers.started;
import static com.ixlevik.torchplus.TestHelpers.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.ixlevik.torchplus.activities.HideAppIconActivity;
import com.ixlevik.torchplus.activities.LanguageActivity;
import com.ixlevik.torchplus.activities.NavigationActivity;
import com.ixlevik.torchplus.activities.PINChangeActivity;
import com.ixlevik.torchplus.activities.SecurityQuestionChangeActivity;
import com.ixlevik.torchplus.activities.SettingsActivity;
import com.ixlevik.torchplus.utils.AdminReceiver;
import com.ixlevik.torchplus.utils.AppUtils;
import com.ixlevik.torchplus.utils.TorchPlusDbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Change PIN and question, hide the icon, the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The test application, which AppUtils reads and writes preferences through.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void changePinFromSettingsKeepsTheRulesAndStoresTheNewPin() {
        // A known stored PIN, so the test can show that rejected attempts leave "1234" in place.
        AppUtils.putStringPref(app, "password", "1234");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.layChangePIN).performClick();
        Intent open = shadowOf(settings).getNextStartedActivity();
        assertEquals(PINChangeActivity.class.getName(), started(open));

        // Built from the exact intent Settings sent, so the screen gets the same extras it gets in
        // the app.
        PINChangeActivity change = Robolectric.buildActivity(PINChangeActivity.class, open).setup().get();
        EditText pin = change.findViewById(R.id.editText1);
        EditText confirm = change.findViewById(R.id.EditText01);
        // "0999" is refused for its leading zero: the error shows in TextView03 and an animation
        // is set on the PIN field.
        pin.setText("0999");
        confirm.setText("0999");
        change.findViewById(R.id.TextView02).performClick();
        assertNotNull(pin.getAnimation());
        assertTrue(((TextView) change.findViewById(R.id.TextView03)).getText().toString()
                .startsWith(app.getString(R.string.strPINMustNotStartWithZero)));
        // "999" is refused with a toast because it is only three digits long. The stored PIN is
        // still "1234" afterwards.
        pin.setText("999");
        confirm.setText("999");
        change.findViewById(R.id.TextView02).performClick();
        assertEquals(app.getString(R.string.strPasswordMustBeAtLeast4CharactersLong), ShadowToast.getTextOfLatestToast());
        assertEquals("1234", AppUtils.getStringPref(app, "password", ""));

        // "9999" passes both rules and replaces the stored PIN.
        pin.setText("9999");
        confirm.setText("9999");
        change.findViewById(R.id.TextView02).performClick();
        assertEquals("9999", AppUtils.getStringPref(app, "password", ""));
        // From Settings it just closes.
        assertNull(started(change));
        assertTrue(change.isFinishing());
    }

    @Test
    public void changeQuestionShowsTheStoredOneAndSavesTheNew() {
        // The stored question and answer must show prefilled when the screen opens.
        AppUtils.putStringPref(app, "question", "First pet?");
        AppUtils.putStringPref(app, "answer", "Rex");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.layQuestions).performClick();
        Intent open = shadowOf(settings).getNextStartedActivity();
        assertEquals(SecurityQuestionChangeActivity.class.getName(), started(open));

        SecurityQuestionChangeActivity change = Robolectric.buildActivity(SecurityQuestionChangeActivity.class, open).setup().get();
        EditText question = change.findViewById(R.id.editText1);
        EditText answer = change.findViewById(R.id.editText2);
        assertEquals("First pet?", question.getText().toString());
        assertEquals("Rex", answer.getText().toString());

        // A blank answer is refused with a toast, leaves the stored answer unchanged and keeps the
        // screen open.
        answer.setText("");
        change.findViewById(R.id.TextView02).performClick();
        assertEquals(app.getString(R.string.strAnswerMustNotBeBlank), ShadowToast.getTextOfLatestToast());
        assertEquals("Rex", AppUtils.getStringPref(app, "answer", ""));
        assertFalse(change.isFinishing());

        // Both fields are saved together, and the screen closes after saving.
        question.setText("Home town?");
        answer.setText("Lyon");
        change.findViewById(R.id.TextView02).performClick();
        assertEquals("Home town?", AppUtils.getStringPref(app, "question", ""));
        assertEquals("Lyon", AppUtils.getStringPref(app, "answer", ""));
        assertTrue(change.isFinishing());
    }

    @Test
    public void hideSwitchDisablesTheLauncherEntryAndManageSpaceOpensAppSettings() {
        PackageManager pm = app.getPackageManager();
        // The launcher entry whose enabled state the switch toggles.
        ComponentName launcher = new ComponentName(app, NavigationActivity.class);
        HideAppIconActivity hide = Robolectric.buildActivity(HideAppIconActivity.class).setup().get();
        idle();
        // The ad stand-in reports no ad, so the banner stays hidden.
        assertEquals(View.GONE, hide.findViewById(R.id.adView).getVisibility());

        SwitchCompat hideSwitch = hide.findViewById(R.id.SwitchHideApp);
        // Off at first, because pref_hide_app has not been set in this test.
        assertFalse(hideSwitch.isChecked());
        // One tap disables the launcher component and stores the string "true", not a boolean,
        // under pref_hide_app.
        hideSwitch.performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(launcher));
        assertEquals("true", AppUtils.getStringPref(app, "pref_hide_app", ""));

        // Opened again, the screen shows the icon as hidden; switching back shows it.
        HideAppIconActivity again = Robolectric.buildActivity(HideAppIconActivity.class).setup().get();
        SwitchCompat againSwitch = again.findViewById(R.id.SwitchHideApp);
        // A new instance reads the stored value, so its switch starts checked. A tap re-enables
        // the component and stores "false".
        assertTrue(againSwitch.isChecked());
        againSwitch.performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(launcher));
        assertEquals("false", AppUtils.getStringPref(app, "pref_hide_app", ""));

        // Manage space opens this package's app details page in system settings and closes the
        // screen.
        again.findViewById(R.id.textViewTryManageSpace).performClick();
        Intent details = shadowOf(again).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(Uri.fromParts("package", app.getPackageName(), null), details.getData());
        assertTrue(again.isFinishing());
    }

    @Test
    public void settingsRowsOpenTheirScreensMailLinkAndAbout() {
        // The preset language name shows in the language row.
        AppUtils.putStringPref(app, "pref_selected_language", "English");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("English", ((TextView) settings.findViewById(R.id.textViewSelectedLanguage)).getText().toString());

        settings.findViewById(R.id.layLanguage).performClick();
        assertEquals(LanguageActivity.class.getName(), started(settings));

        // Feedback starts a mailto SENDTO addressed to the feedback address, and the privacy row
        // opens an https link.
        settings.findViewById(R.id.layFeedback).performClick();
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(app.getString(R.string.feedbackEmailID), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        settings.findViewById(R.id.layPrivacyPolicy).performClick();
        Intent privacy = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https", privacy.getData().getScheme());

        settings.findViewById(R.id.layAbout).performClick();
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals("1.1.6", ((TextView) about.findViewById(R.id.textViewAppVersion)).getText().toString());
        about.findViewById(R.id.textView2).performClick();
        assertFalse(about.isShowing());
    }

    @Test
    public void deviceAdminSwitchFollowsTheAdminReceiver() {
        // The admin component the settings screen asks the system to activate.
        ComponentName admin = new ComponentName(app, AdminReceiver.class);
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        SwitchCompat adminSwitch = settings.findViewById(R.id.SwitchDeviceAdmin);
        // Off at first: no admin is active yet.
        assertFalse(adminSwitch.isChecked());

        settings.findViewById(R.id.layDeviceAdmin).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        // While the switch is off, tapping the row first shows a dialog. Its textViewMove closes
        // the dialog and asks the system to add the admin, naming this component.
        ask.findViewById(R.id.textViewMove).performClick();
        assertFalse(ask.isShowing());
        Intent add = shadowOf(settings).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, add.getAction());
        assertEquals(admin, add.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        // The system's activation screen: the admin becomes active and the receiver is told.
        shadowOf(dpm).setActiveAdmin(admin);
        // On the enabled broadcast, the receiver stores true under device_admin.
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin));
        idle();
        assertTrue(AppUtils.getBooleanPref(app, "device_admin", false));
        // Pausing and resuming makes the screen read the admin state again, so the switch turns
        // on.
        controller.pause().resume();
        assertTrue(adminSwitch.isChecked());

        // Tapped while on: the switch goes off and the admin is removed.
        settings.findViewById(R.id.layDeviceAdmin).performClick();
        assertFalse(adminSwitch.isChecked());
        assertFalse(dpm.isAdminActive(admin));
        // The read default is true here, so a false result proves the disabled broadcast wrote
        // false.
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(admin));
        idle();
        assertFalse(AppUtils.getBooleanPref(app, "device_admin", true));
    }

    @Test
    public void restoreMovesListedAndUnlistedVaultFilesBack() throws IOException {
        // Runs AsyncTasks inline, so the restore has finished by the time clickPositive returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File root = Environment.getExternalStorageDirectory();
        File vault = new File(root, ".torchplus/.torchplus_DoNotDelete/.file");
        // mkdirs returns true only if it created the directory, so the vault did not exist before
        // this test.
        assertTrue(vault.mkdirs());
        File listed = write(new File(vault, "1700000000000"), "photo bytes");
        // An unlisted image (a file the vault holds with no row) comes back as .jpg.
        File unlisted = new File(vault, "stray");
        // Copies real PNG bytes from the app's resources, read from a path relative to the
        // directory the tests run in.
        Files.copy(new File("src/main/res/drawable/ic_check.png").toPath(), unlisted.toPath());
        TorchPlusDbHelper db = new TorchPlusDbHelper(app);
        // Arguments: original path, vault path, folder, type, and 0.
        db.insertHiddenFile(root + "/DCIM/holiday.jpg", listed.getAbsolutePath(), "My Images", "Images", 0);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Restore asks for confirmation first, and clickPositive confirms it.
        settings.findViewById(R.id.layRestore).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        clickPositive();

        // The progress dialog was shown during the restore and is dismissed by the end of it.
        Dialog progress = findProgressDialog();
        assertNotNull(progress);
        assertFalse(progress.isShowing());
        // The listed file comes back under torchplus/ with its original name, not at its original
        // DCIM path. Its vault copy is gone.
        File restored = new File(root, "torchplus/holiday.jpg");
        assertTrue(restored.exists());
        assertFalse(listed.exists());
        assertTrue(new File(root, "torchplus/stray.jpg").exists());
        assertFalse(unlisted.exists());
        // Restoring removes the file's database row, so the Images query is empty afterwards.
        Cursor rows = db.queryHiddenFilesByType("Images");
        assertEquals(0, rows.getCount());
        rows.close();
        // A completion dialog is the last one shown.
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(done.isShowing());

        // Nothing left: the screen says so.
        settings.findViewById(R.id.layRestore).performClick();
        AlertDialog none = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.strNoHiddenFilesFound),
                ((TextView) none.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void restoreDoesNotWriteOneFileOverAnotherOfTheSameName() throws IOException {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File root = Environment.getExternalStorageDirectory();
        File vault = new File(root, ".torchplus/.torchplus_DoNotDelete/.file");
        // Two vault files whose original paths both end in holiday.jpg.
        File first = write(new File(vault, "1700000000001"), "first");
        File second = write(new File(vault, "1700000000002"), "second");
        TorchPlusDbHelper db = new TorchPlusDbHelper(app);
        db.insertHiddenFile(root + "/DCIM/holiday.jpg", first.getAbsolutePath(), "My Images", "Images", 0);
        db.insertHiddenFile(root + "/Pictures/holiday.jpg", second.getAbsolutePath(), "My Images", "Images", 0);

        Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(R.id.layRestore).performClick();
        clickPositive();
        // The first one is restored under torchplus/holiday.jpg.
        assertEquals("first", new String(Files.readAllBytes(new File(root, "torchplus/holiday.jpg").toPath())));
        // The second one stays hidden and listed.
        assertTrue(second.exists());
        // Exactly one row remains in My Images, the skipped second file.
        assertEquals(1, hiddenCount("My Images", "Images"));
    }

    /**
     * Scans every dialog shown in this test and returns the first one holding a DonutProgress, or
     * null. getLatestDialog would not do here, because the completion dialog is shown after the
     * progress one.
     */
    private static Dialog findProgressDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(R.id.donut_progress) instanceof DonutProgress) {
                return dialog;
            }
        }
        return null;
    }
}
