/*
 * Starts NavigationActivity under Robolectric, takes the intent it fires, and builds the activity
 * that intent names. It then prints that screen's simple class name and the text of each visible,
 * non-empty TextView in its window, walking the views depth-first.
 */
package com.ixlevik.torchplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlevik.torchplus.activities.NavigationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app the way the launcher does, under Robolectric: NavigationActivity, then the screen it opens.
 * Prints that screen and its texts. Run: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Activity launcher = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        // Reading the next started intent also removes it from the shadow's queue. If the launcher
        // started nothing, this is null and classOf fails on it.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(classOf(next), next).setup().get();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        printTexts(screen.getWindow().getDecorView());
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> classOf(Intent intent) {
        try {
            // The intent has to name an explicit component. The class is loaded by that name, and
            // the cast is unchecked, hence the suppression above.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void printTexts(View view) {
        // Returning here skips the whole subtree, so a visible child under a GONE or INVISIBLE
        // parent is never printed.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons are TextViews too, so their labels print as well. Empty texts are skipped so
        // that blank fields add no lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Children are visited in index order, so the texts come out in layout order,
            // depth-first.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
