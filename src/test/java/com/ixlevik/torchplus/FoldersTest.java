/*
 * Robolectric tests drive the vault home's three tabs through their real views: the images and
 * videos tabs are grids, and the files tab is a list. Each test writes hidden files straight into
 * the vault directory and the database, opens the home with openHome, then finds folder rows by
 * their name label to read, click or open their menu. The helpers build on each other: openTab
 * picks a pager page and returns its list, row finds a laid-out child after idling, count and menu
 * work on that row, and newFolderDialog fills whichever dialog was shown last. folderJobs runs its
 * steps in a fixed order because each step expects the folders the previous one left.
 */
package com.ixlevik.torchplus;

import static com.ixlevik.torchplus.TestHelpers.awaitPicture;
import static com.ixlevik.torchplus.TestHelpers.clickPositive;
import static com.ixlevik.torchplus.TestHelpers.hiddenCount;
import static com.ixlevik.torchplus.TestHelpers.idle;
import static com.ixlevik.torchplus.TestHelpers.openHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.ixlevik.torchplus.activities.MainActivity;
import com.ixlevik.torchplus.plus.files.Activity_File_Hidden;
import com.ixlevik.torchplus.plus.images.ImagesHiddenActivity;
import com.ixlevik.torchplus.plus.videos.VideosHiddenActivity;
import com.ixlevik.torchplus.utils.TorchPlusDbHelper;
import com.squareup.picasso.PicassoProvider;

import org.ece.owngallery.ui.helpercomponent.ApplicationOwnGallery;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The folders of the three tabs of the vault home - shown, opened, created, renamed, moved, deleted. */
@RunWith(RobolectricTestRunner.class)
public class FoldersTest {

    /**
     * Used only to insert hidden-file rows the way hiding would leave them.
     */
    private TorchPlusDbHelper db;
    /**
     * Directory the hidden files are written into; setUp creates it.
     */
    private File vault;

    @Before
    public void setUp() {
        // Registers Picasso's provider so Picasso has a context, as the manifest's provider would
        // give it on a device.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // AsyncTask background work runs inline on the calling thread; results are posted and only
        // delivered when the main looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the stored password is in place before any activity
        // reads the preferences.
        app.getSharedPreferences("preferences", 0).edit().putString("password", "1234").commit();
        // Registers the external storage directory with the shadow environment so the app sees it
        // as usable storage.
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getAbsolutePath());
        // Allows the all-files-access app op for this app's uid and package, so storage permission
        // checks pass.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode("android:manage_external_storage",
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        db = new TorchPlusDbHelper(app);
        vault = new File(Environment.getExternalStorageDirectory(), ".torchplus/.torchplus_DoNotDelete/.file");
        // mkdirs returns false when the directory already exists, so this also requires a fresh
        // vault.
        assertTrue(vault.mkdirs());
    }

    /** A hidden file in the vault (a small red picture) with its DB row, as hiding one leaves it. */
    private File hide(String name, String folder, String type) throws IOException {
        File file = new File(vault, name);
        // A 40 x 30 bitmap filled red and saved as PNG, so image loaders have a real picture to
        // decode.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The old path is a made-up DCIM path that is never written. The trailing 0 is the flag
        // ImagesTest sets to 1 for a file already in the cloud.
        db.insertHiddenFile("/sdcard/DCIM/" + name, file.getAbsolutePath(), folder, type, 0);
        return file;
    }

    /** Opens the vault home on the given tab and returns that tab's list or grid. */
    private AbsListView openTab(MainActivity activity, int tab) {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // false jumps without smooth scrolling, and idle() then lets the pager attach the page's
        // fragment.
        pager.setCurrentItem(tab, false);
        idle();
        // requireView throws if the fragment returned here has no view, so this relies on getItem
        // giving back the fragment the pager shows.
        Fragment fragment = ((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).getItem(tab);
        // The files tab (index 2) uses a list view id; the two media tabs use a grid id.
        return (AbsListView) fragment.requireView().findViewById(tab == 2 ? R.id.listView1 : R.id.gridView1);
    }

    /** The shown row or cell of a folder. */
    private static View row(AbsListView list, String name) {
        // Idling first lets pending adapter changes be laid out. Only laid-out children are
        // searched, not every adapter item.
        idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (name.equals(((TextView) child.findViewById(R.id.textViewFolderName)).getText().toString())) {
                return child;
            }
        }
        // Naming the folder in the error shows which row was expected.
        throw new AssertionError("no row " + name);
    }

    /**
     * Returns the count label as shown: a bare number such as "2" on the media tabs, or the number
     * followed by a space and the strFiles text on the files tab.
     */
    private static String count(AbsListView list, String name) {
        return ((TextView) row(list, name).findViewById(R.id.textViewFolderItemCount)).getText().toString();
    }

    private static void newFolderDialog(String name) {
        // Serves both the new-folder and the rename dialog, which share the name field and the
        // layCreate button.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextFolderName)).setText(name);
        dialog.findViewById(R.id.layCreate).performClick();
        // Idling delivers the dialog's result, such as a toast or a refreshed list.
        idle();
    }

    private static Dialog menu(AbsListView list, String name) {
        row(list, name).findViewById(R.id.imageViewMenu).performClick();
        idle();
        // The menu dialog is found as the latest dialog shown after the click.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void imagesTabShowsFoldersWithCountAndCoverAndOpensOne() throws Exception {
        hide("a.jpg", "My Images", "Images");
        hide("b.jpg", "My Images", "Images");
        MainActivity activity = openHome();
        AbsListView grid = openTab(activity, 0);

        // Two files hidden into one folder give a count of "2".
        assertEquals("2", count(grid, "My Images"));
        // A null placeholder makes awaitPicture wait for any drawable.
        Drawable picture = awaitPicture((ImageView) row(grid, "My Images").findViewById(R.id.imageView1), null);
        // Picasso's picture of the hidden file, resized to 256 px.
        assertEquals(256, ((BitmapDrawable) picture).getBitmap().getWidth());

        // Clears starts recorded during setup, so the next read returns the start caused by the
        // click.
        shadowOf(activity).clearNextStartedActivities();
        row(grid, "My Images").performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImagesHiddenActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("My Images", open.getStringExtra("FOLDER_NAME"));
    }

    @Test
    public void videosTabShowsFoldersWithCountAndCoverAndOpensOne() throws Exception {
        hide("a.mp4", "My Videos", "Videos");
        MainActivity activity = openHome();
        AbsListView grid = openTab(activity, 1);

        assertEquals("1", count(grid, "My Videos"));
        ImageView coverView = row(grid, "My Videos").findViewById(R.id.imageView1);
        // The drawable shown before loading is kept so awaitPicture waits until it has been
        // replaced.
        Drawable placeholder = coverView.getDrawable();
        // Glide's centre-cropped picture of the hidden file fills the square cell sized from the display width.
        int cell = (ApplicationOwnGallery.displaySize.x - 3 * ApplicationOwnGallery.dpToPx(10)) / 2;
        assertEquals(cell, row(grid, "My Videos").getLayoutParams().width);
        Drawable picture = awaitPicture(coverView, placeholder);
        assertEquals(cell, ((BitmapDrawable) picture).getBitmap().getWidth());

        shadowOf(activity).clearNextStartedActivities();
        row(grid, "My Videos").performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideosHiddenActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("My Videos", open.getStringExtra("FOLDER_NAME"));
    }

    @Test
    public void filesTabListsFoldersWithCountAndTintedIconAndOpensOne() throws Exception {
        hide("a.pdf", "My Files", "Files");
        hide("b.pdf", "My Files", "Files");
        MainActivity activity = openHome();
        AbsListView list = openTab(activity, 2);

        // Files-tab counts carry the strFiles word after the number.
        assertEquals("2 " + activity.getString(R.string.strFiles), count(list, "My Files"));
        ImageView icon = row(list, "My Files").findViewById(R.id.imageViewCoverImage);
        assertNotNull(icon.getDrawable());
        // A colour filter on the icon is how the tint shows.
        assertNotNull(icon.getColorFilter());

        shadowOf(activity).clearNextStartedActivities();
        row(list, "My Files").performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Activity_File_Hidden.class.getName(), open.getComponent().getClassName());
        assertEquals("My Files", open.getStringExtra("FOLDER_NAME"));
    }

    @Test
    public void foldersOfEachTabAreCreatedRenamedMovedAndDeleted() throws Exception {
        File image = hide("a.jpg", "My Images", "Images");
        File video = hide("a.mp4", "My Videos", "Videos");
        File file = hide("a.pdf", "My Files", "Files");
        // A single activity serves all three tabs, each with its own folder, type and hidden file.
        MainActivity activity = openHome();
        folderJobs(activity, 0, "My Images", "Images", image);
        folderJobs(activity, 1, "My Videos", "Videos", video);
        folderJobs(activity, 2, "My Files", "Files", file);
    }

    /** Create (blank and taken names refused), rename, move the contents, delete: on one tab whose only folder holds one hidden file. */
    private void folderJobs(MainActivity activity, int tab, String first, String type, File hidden) {
        // The tab starts with exactly one folder that holds the one file passed in.
        AbsListView list = openTab(activity, tab);

        // The only folder can be neither deleted nor moved from.
        Dialog only = menu(list, first);
        assertEquals(View.GONE, only.findViewById(R.id.layDelete).getVisibility());
        assertEquals(View.GONE, only.findViewById(R.id.layMove).getVisibility());
        only.dismiss();

        ((View) list.getParent()).findViewById(R.id.fab).performClick();
        // A blank name is refused with a toast, and so is the name of the existing folder.
        newFolderDialog("");
        assertEquals(activity.getString(R.string.strFolderNameCanNotBeBlank), ShadowToast.getTextOfLatestToast());
        newFolderDialog(first);
        assertEquals(activity.getString(R.string.strFolderNameAlreadyExists), ShadowToast.getTextOfLatestToast());
        newFolderDialog("Trips");
        // A valid name closes the dialog, and the adapter then holds the old folder plus the new
        // empty one.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, list.getAdapter().getCount());
        // startsWith is used because the files tab appends a word after the number.
        assertTrue(count(list, "Trips").startsWith("0"));

        // Rename: the hidden rows follow the folder.
        menu(list, first).findViewById(R.id.layRename).performClick();
        newFolderDialog("Holiday");
        // After the rename, no DB rows remain under the old name and the one row now sits under
        // Holiday.
        assertEquals(0, hiddenCount(first, type));
        assertEquals(1, hiddenCount("Holiday", type));
        assertTrue(count(list, "Holiday").startsWith("1"));

        // An empty folder offers no move; a full one moves its contents to the chosen folder.
        assertEquals(View.GONE, menu(list, "Trips").findViewById(R.id.layMove).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();
        menu(list, "Holiday").findViewById(R.id.layMove).performClick();
        Dialog move = ShadowDialog.getLatestDialog();
        // Pressing Move before choosing a target only toasts and leaves the dialog open.
        move.findViewById(R.id.layMove).performClick();
        assertEquals(activity.getString(R.string.strPleaseSelectAFolderFirst), ShadowToast.getTextOfLatestToast());
        ListView targets = move.findViewById(R.id.listView1);
        // The only target offered is Trips, because the folder being moved from is not listed.
        assertEquals(1, targets.getAdapter().getCount());
        targets.performItemClick(null, 0, 0);
        move.findViewById(R.id.layMove).performClick();
        // Idling delivers the move's result before the dialog and counts are checked.
        idle();
        assertFalse(move.isShowing());
        // The one row now belongs to Trips, so the counts become 1 for Trips and 0 for Holiday.
        assertEquals(1, hiddenCount("Trips", type));
        assertTrue(count(list, "Trips").startsWith("1"));
        assertTrue(count(list, "Holiday").startsWith("0"));

        // Delete Trips with its hidden file.
        menu(list, "Trips").findViewById(R.id.layDelete).performClick();
        // Confirms the delete prompt; the DB row goes, and so does the vault file on disk.
        clickPositive();
        assertEquals(0, hiddenCount("Trips", type));
        assertFalse(hidden.exists());
        assertEquals(1, list.getAdapter().getCount());
        // Holiday is still shown; row throws if it is not.
        row(list, "Holiday");
    }
}
