/*
 * Drives the app's screens under Robolectric to check launch routing, first-run setup, the torch,
 * PIN entry and PIN reset. Each test builds an activity with buildActivity(...).setup(), seeds or
 * reads preferences through AppUtils, clicks views, and then inspects the intent the activity
 * started. The preferences for the selected language code, "password" and "question" are the state
 * the routing tests build up step by step, so each assertion depends on the writes made before it.
 * Camera and fingerprint services are shaped through their shadows before the activity that uses
 * them is built.
 */
package com.ixlevik.torchplus;

import static android.os.Looper.getMainLooper;
import static com.ixlevik.torchplus.TestHelpers.idle;
import static com.ixlevik.torchplus.TestHelpers.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ixlevik.torchplus.activities.LanguageActivity;
import com.ixlevik.torchplus.activities.MainActivity;
import com.ixlevik.torchplus.activities.NavigationActivity;
import com.ixlevik.torchplus.activities.NavigationHiddenActivity;
import com.ixlevik.torchplus.activities.PINActivity;
import com.ixlevik.torchplus.activities.PINChangeActivity;
import com.ixlevik.torchplus.activities.PINSetupActivity;
import com.ixlevik.torchplus.activities.SecurityQuestionForgetActivity;
import com.ixlevik.torchplus.activities.SecurityQuestionSetupActivity;
import com.ixlevik.torchplus.activities.TorchActivity;
import com.ixlevik.torchplus.activities.TutorialActivity;
import com.ixlevik.torchplus.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Locale;

/** Launch routing, language, tutorial, PIN and question setup, torch, PIN entry, forgot PIN. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Activities read their preferences from this application. Tests write preferences into it
     * before building an activity, so the activity starts with that state.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The intent the given activity started next (null if none). */
    private static Intent next(Activity activity) {
        // Robolectric removes the intent from its queue when it is returned. A second call gives
        // the following started intent, or null once none are left, so each intent can be checked
        // only once.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * setup() runs the activity through create, start, resume and visible, so any redirect the
     * launcher makes on start-up is already queued when this returns.
     */
    private Intent launch(Class<? extends Activity> launcher) {
        return next(Robolectric.buildActivity(launcher).setup().get());
    }

    @Test
    public void launcherWalksAFreshInstallThroughSetupToTheTorch() {
        // With no language code stored, a fresh install is routed to language selection first.
        assertEquals(LanguageActivity.class.getName(), started(launch(NavigationActivity.class)));
        AppUtils.putStringPref(app, "pref_selected_language_code", "en");
        // Once any language code is stored, routing moves on to the tutorial.
        assertEquals(TutorialActivity.class.getName(), started(launch(NavigationActivity.class)));
        // The tutorial is shown once.
        assertEquals(PINSetupActivity.class.getName(), started(launch(NavigationActivity.class)));
        // A stored PIN moves routing past PIN setup. With no question stored yet, question setup
        // comes next.
        AppUtils.putStringPref(app, "password", "1234");
        assertEquals(SecurityQuestionSetupActivity.class.getName(), started(launch(NavigationActivity.class)));
        // With a PIN and a question both stored, the launcher goes straight to the torch.
        AppUtils.putStringPref(app, "question", "Pet?");
        assertEquals(TorchActivity.class.getName(), started(launch(NavigationActivity.class)));

        // The way in while the icon is hidden: the app's manage-space screen skips language and tutorial.
        assertEquals(NavigationHiddenActivity.class.getName(), app.getApplicationInfo().manageSpaceActivityName);
        // All setup preferences are present here, so the hidden entry lands on the torch as well.
        assertEquals(TorchActivity.class.getName(), started(launch(NavigationHiddenActivity.class)));
    }

    @Test
    public void hiddenEntryRoutesAnUnsetInstallToPinThenQuestionSetup() {
        // No language was chosen in this test, yet the hidden entry goes to PIN setup. This
        // confirms that it skips the language and tutorial steps.
        assertEquals(PINSetupActivity.class.getName(), started(launch(NavigationHiddenActivity.class)));
        AppUtils.putStringPref(app, "password", "1234");
        assertEquals(SecurityQuestionSetupActivity.class.getName(), started(launch(NavigationHiddenActivity.class)));
    }

    @Test
    public void chosenLanguageIsStoredAndTheAppRestartsInIt() {
        LanguageActivity language = Robolectric.buildActivity(LanguageActivity.class).setup().get();
        ListView list = language.findViewById(R.id.listViewLanguage);
        // The list is expected to hold 13 languages. The click below relies on German sitting at
        // index 7, so reordering the list breaks this test.
        assertEquals(13, list.getAdapter().getCount());
        // German is row 7.
        shadowOf(list).performItemClick(7);
        language.findViewById(R.id.btnContinue).performClick();

        // Two values are stored: the code "de", and a display name built as "<german>
        // (<germanGerman>)" from two string resources.
        assertEquals("de", AppUtils.getStringPref(app, "pref_selected_language_code", ""));
        assertEquals(app.getString(R.string.german) + " (" + app.getString(R.string.germanGerman) + ")",
                AppUtils.getStringPref(app, "pref_selected_language", ""));
        // Continue starts the launcher again and finishes the language screen, so the app restarts
        // in the new language.
        Intent restart = next(language);
        assertEquals(NavigationActivity.class.getName(), started(restart));
        assertTrue(language.isFinishing());

        // The restart goes on to the tutorial, whose texts are now German.
        Intent tutorial = launch(NavigationActivity.class);
        // The tutorial is built from the exact intent the launcher produced, so it sees whatever
        // that intent carries.
        TutorialActivity screen = Robolectric.buildActivity(TutorialActivity.class, tutorial).setup().get();
        // The German context is built from a copy of the current configuration, so only the locale
        // differs from the app's own resources.
        Configuration german = new Configuration(app.getResources().getConfiguration());
        german.setLocale(new Locale("de"));
        Context de = app.createConfigurationContext(german);
        String expected = de.getString(R.string.strUseCalculatorAsACover);
        // Guards against a pass that proves nothing. If the German and English strings were equal,
        // the check on the description could not show that the locale changed.
        assertNotEquals(expected, english(R.string.strUseCalculatorAsACover));
        // The description of the first page is read from the pager's first child view.
        TextView description = ((ViewPager) screen.findViewById(R.id.viewPager)).getChildAt(0)
                .findViewById(R.id.textViewDescription);
        assertEquals(expected, description.getText().toString());
        assertEquals(de.getString(R.string.strSecSkip), ((TextView) screen.findViewById(R.id.textViewSkip)).getText().toString());
    }

    /**
     * Resolves a string under the English locale, whatever locale the app currently uses.
     */
    private String english(int id) {
        Configuration english = new Configuration(app.getResources().getConfiguration());
        english.setLocale(Locale.ENGLISH);
        return app.createConfigurationContext(english).getString(id);
    }

    @Test
    public void tutorialShowsThreePagesThenNextAndSkipGoOn() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.viewPager);
        TabLayout dots = tutorial.findViewById(R.id.tabLayout);
        // The pager and the dot indicator must agree on the page count, three each.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, dots.getTabCount());

        // Two Next clicks move from page 0 to page 2, and the selected dot follows the pager.
        tutorial.findViewById(R.id.imageViewNext).performClick();
        tutorial.findViewById(R.id.imageViewNext).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(2, dots.getSelectedTabPosition());
        // On the last page nothing has been started yet. Next only leaves the tutorial when it is
        // pressed on that page.
        assertNull(next(tutorial));
        tutorial.findViewById(R.id.imageViewNext).performClick();
        assertEquals(NavigationActivity.class.getName(), started(tutorial));
        assertTrue(tutorial.isFinishing());

        TutorialActivity skipped = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        // Skip leaves the tutorial from page 0 without paging through it.
        skipped.findViewById(R.id.textViewSkip).performClick();
        assertEquals(NavigationActivity.class.getName(), started(skipped));
        assertTrue(skipped.isFinishing());
    }

    @Test
    public void pinSetupKeepsItsRulesThenStoresThePin() {
        PINSetupActivity setup = Robolectric.buildActivity(PINSetupActivity.class).setup().get();
        EditText pin = setup.findViewById(R.id.editText1);
        EditText confirm = setup.findViewById(R.id.EditText01);
        TextView message = setup.findViewById(R.id.TextView03);
        View save = setup.findViewById(R.id.TextView02);

        // A PIN with a leading zero is refused. The PIN field gets an animation and the message
        // starts with the leading-zero text.
        pin.setText("0123");
        confirm.setText("0123");
        save.performClick();
        assertNotNull(pin.getAnimation());
        assertTrue(message.getText().toString().startsWith(app.getString(R.string.strPINMustNotStartWithZero)));

        // The animation is cleared first, so the next non-null check proves that a new animation
        // was set, not a leftover one.
        pin.clearAnimation();
        pin.setText("");
        save.performClick();
        assertNotNull(pin.getAnimation());

        pin.setText("1234");
        // An empty confirmation field is refused, and the animation goes on the confirm field
        // rather than the PIN field.
        confirm.setText("");
        save.performClick();
        assertNotNull(confirm.getAnimation());

        confirm.clearAnimation();
        // A mismatch such as 1234 against 1235 is also flagged on the confirm field.
        confirm.setText("1235");
        save.performClick();
        assertNotNull(confirm.getAnimation());

        // A matching 3-digit PIN fails the length rule. It shows a toast, stores nothing and
        // starts no activity.
        pin.setText("123");
        confirm.setText("123");
        save.performClick();
        assertEquals(app.getString(R.string.strPasswordMustBeAtLeast4CharactersLong), ShadowToast.getTextOfLatestToast());
        assertNull(next(setup));
        assertEquals("", AppUtils.getStringPref(app, "password", ""));

        // Only a valid, matching 4-digit PIN is saved, and question setup follows.
        pin.setText("1234");
        confirm.setText("1234");
        save.performClick();
        assertEquals("1234", AppUtils.getStringPref(app, "password", ""));
        assertEquals(SecurityQuestionSetupActivity.class.getName(), started(setup));
    }

    @Test
    public void questionSetupRefusesABlankAnswerThenOpensTheVault() {
        SecurityQuestionSetupActivity setup = Robolectric.buildActivity(SecurityQuestionSetupActivity.class).setup().get();
        ((EditText) setup.findViewById(R.id.editText1)).setText("First pet?");
        // A question with no answer is refused with a toast, and no question is stored.
        setup.findViewById(R.id.TextView02).performClick();
        assertEquals(app.getString(R.string.strAnswerMustNotBeBlank), ShadowToast.getTextOfLatestToast());
        assertEquals("", AppUtils.getStringPref(app, "question", ""));

        ((EditText) setup.findViewById(R.id.editText2)).setText("Rex");
        setup.findViewById(R.id.TextView02).performClick();
        assertEquals("First pet?", AppUtils.getStringPref(app, "question", ""));
        assertEquals("Rex", AppUtils.getStringPref(app, "answer", ""));
        assertEquals(MainActivity.class.getName(), started(setup));
    }

    @Test
    public void torchSwitchesTheFlashAndLongPressOpensThePinScreen() {
        // Registers camera "0" as having a flash, so the torch screen finds a camera it can
        // switch.
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cameras).addCamera("0", back);

        ActivityController<TorchActivity> controller = Robolectric.buildActivity(TorchActivity.class).setup();
        TorchActivity torch = controller.get();
        // The hint popup is looked up only after idle(), so its display is expected to come from
        // work queued during setup.
        idle();
        PopupWindow tip = shadowOf(app).getLatestPopupWindow();
        assertNotNull(tip);
        assertTrue(tip.isShowing());
        assertEquals(app.getString(R.string.strLongPressOnTorchToOpenVault), ((TextView) tip.getContentView()).getText().toString());

        // Three clicks check that the switch toggles the torch both ways, on then off then on,
        // rather than only turning it on.
        SwitchCompat flash = torch.findViewById(R.id.switch1);
        flash.performClick();
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        flash.performClick();
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        flash.performClick();
        assertTrue(shadowOf(cameras).getTorchMode("0"));

        // A long press on the torch layout is consumed, so it returns true, and it opens the PIN
        // screen.
        assertTrue(torch.findViewById(R.id.layTorch).performLongClick());
        assertEquals(PINActivity.class.getName(), started(torch));
        // The long press also records a preference flag, which a later torch launch reads to
        // suppress the hint.
        assertTrue(AppUtils.getBooleanPref(app, "pref_first_app_launch_for_torch", false));
        // The torch was left on by the third click. Tearing down the activity must turn it off and
        // dismiss the hint.
        controller.pause().stop().destroy();
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        assertFalse(tip.isShowing());

        // Once the vault was opened that way, the hint is not shown again.
        Robolectric.buildActivity(TorchActivity.class).setup();
        idle();
        assertEquals(tip, shadowOf(app).getLatestPopupWindow());
    }

    @Test
    public void pinEntryOpensTheVaultOnlyForTheRightPin() {
        AppUtils.putStringPref(app, "password", "1234");
        PINActivity pinScreen = Robolectric.buildActivity(PINActivity.class).setup().get();
        // Each digit enables one circle, so the enabled circles count the digits entered: three
        // digits give circles 1 to 3 but not 4.
        type(pinScreen, R.id.btn1, R.id.btn2, R.id.btn3);
        assertTrue(pinScreen.findViewById(R.id.buttonCircle3).isEnabled());
        assertFalse(pinScreen.findViewById(R.id.buttonCircle4).isEnabled());
        // The fourth digit completes 1235, which does not match. The dot row shakes and nothing is
        // started.
        type(pinScreen, R.id.btn5);
        assertNotNull(pinScreen.findViewById(R.id.layCircleDot).getAnimation());
        assertNull(next(pinScreen));
        // The wrong-PIN toast and the cleared circles appear only after 500 ms of main-looper
        // time, so the test advances the clock by that much.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(app.getString(R.string.strWrongPINTryAgain), ShadowToast.getTextOfLatestToast());
        assertFalse(pinScreen.findViewById(R.id.buttonCircle1).isEnabled());

        // Back removes the last digit.
        type(pinScreen, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn9, R.id.btnBack);
        assertFalse(pinScreen.findViewById(R.id.buttonCircle4).isEnabled());
        // Adding 4 makes 1234, which matches the stored PIN. The vault opens and the PIN screen
        // finishes.
        type(pinScreen, R.id.btn4);
        assertEquals(MainActivity.class.getName(), started(pinScreen));
        assertTrue(pinScreen.isFinishing());

        PINActivity forgot = Robolectric.buildActivity(PINActivity.class).setup().get();
        // The question button leads to the forgotten-PIN screen.
        forgot.findViewById(R.id.btnQuestion).performClick();
        assertEquals(SecurityQuestionForgetActivity.class.getName(), started(forgot));
    }

    /**
     * Clicks each view id in the given order, as if the user pressed the keys one after another.
     */
    private static void type(Activity activity, int... keys) {
        for (int key : keys) {
            activity.findViewById(key).performClick();
        }
    }

    @Test
    public void rightAnswerResetsThePinAndLeadsBackToThePinScreen() {
        AppUtils.putStringPref(app, "password", "1234");
        AppUtils.putStringPref(app, "question", "First pet?");
        AppUtils.putStringPref(app, "answer", "Rex");
        SecurityQuestionForgetActivity forget = Robolectric.buildActivity(SecurityQuestionForgetActivity.class).setup().get();
        // The stored question is shown in the first field, and the user answers in the second.
        assertEquals("First pet?", ((EditText) forget.findViewById(R.id.editText1)).getText().toString());
        EditText answer = forget.findViewById(R.id.editText2);

        answer.setText("Max");
        // A wrong answer raises an alert dialog with the mismatch message and starts no activity.
        forget.findViewById(R.id.TextView02).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(app.getString(R.string.strAnswerNotMatchPleaseTryAgain), shadowOf(alert).getMessage().toString());
        assertNull(next(forget));

        // "rEX" is accepted against the stored "Rex", so the answer check ignores case.
        answer.setText("rEX");
        forget.findViewById(R.id.TextView02).performClick();
        Intent reset = next(forget);
        assertEquals(PINChangeActivity.class.getName(), started(reset));
        // The reset intent carries FROM_RESET_PASSWORD set to true, and PINChangeActivity is built
        // from it below.
        assertTrue(reset.getBooleanExtra("FROM_RESET_PASSWORD", false));

        PINChangeActivity change = Robolectric.buildActivity(PINChangeActivity.class, reset).setup().get();
        ((EditText) change.findViewById(R.id.editText1)).setText("5678");
        ((EditText) change.findViewById(R.id.EditText01)).setText("5678");
        // The new PIN replaces the old one, and the flow returns to the PIN screen and finishes.
        change.findViewById(R.id.TextView02).performClick();
        assertEquals("5678", AppUtils.getStringPref(app, "password", ""));
        assertEquals(PINActivity.class.getName(), started(change));
        assertTrue(change.isFinishing());
    }

    @Test
    public void fingerprintSuccessOpensTheResetLikeARightAnswer() {
        // Fingerprint hardware and one enrolled fingerprint are set up before the activity is
        // built, so the forgotten-PIN screen sees them when it starts.
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        SecurityQuestionForgetActivity forget = Robolectric.buildActivity(SecurityQuestionForgetActivity.class).setup().get();

        // A successful fingerprint gives the same reset intent and flag as a right answer, with no
        // answer typed.
        fingerprints.authenticationSucceeds();
        Intent reset = next(forget);
        assertEquals(PINChangeActivity.class.getName(), started(reset));
        assertTrue(reset.getBooleanExtra("FROM_RESET_PASSWORD", false));
    }
}
