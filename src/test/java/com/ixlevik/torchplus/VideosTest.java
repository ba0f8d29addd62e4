/*
 * Robolectric tests that drive the video screens end to end: the device folder list, the device
 * grid and pager, the hidden folder grid and pager, and the player. setUp sends AsyncTask
 * background work into a list instead of running it, serves MediaStore queries from an in-memory
 * provider, and makes the vault folder. Tests then call settle, or runBackground alone, to decide
 * when queued work runs and when its results reach the main looper. The video and hiddenVideo
 * helpers make device files with MediaStore rows and vault files with database rows, which the
 * screens then find.
 */
package com.ixlevik.torchplus;

import static com.ixlevik.torchplus.TestHelpers.assertSharedFiles;
import static com.ixlevik.torchplus.TestHelpers.clickPositive;
import static com.ixlevik.torchplus.TestHelpers.hiddenCount;
import static com.ixlevik.torchplus.TestHelpers.layoutPass;
import static com.ixlevik.torchplus.TestHelpers.registerMedia;
import static com.ixlevik.torchplus.TestHelpers.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.viewpager.widget.ViewPager;

import com.ixlevik.torchplus.TestHelpers.MediaStoreProvider;
import com.ixlevik.torchplus.plus.videos.VideoPlayerActivity;
import com.ixlevik.torchplus.plus.videos.VideosGalleryFoldersActivity;
import com.ixlevik.torchplus.plus.videos.VideosGalleryVideosActivity;
import com.ixlevik.torchplus.plus.videos.VideosGalleryVideosSingleActivity;
import com.ixlevik.torchplus.plus.videos.VideosHiddenActivity;
import com.ixlevik.torchplus.plus.videos.VideosHiddenSingleActivity;
import com.ixlevik.torchplus.utils.TorchPlusDbHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Adding videos from the device, the hidden video folders, the pagers and the player. */
@RunWith(RobolectricTestRunner.class)
public class VideosTest {

    /** A folder two levels below the file system's root, like an SD card's /storage/1234-5678. */
    @Rule
    public TemporaryFolder sdCard = new TemporaryFolder(new File("/tmp"));

    /**
     * This holds each AsyncTask's background runnable. Nothing in it runs until runBackground
     * drains it.
     */
    private final List<Runnable> background = new ArrayList<>();
    private Context app;
    /**
     * ext is the emulated external storage root, and vault is the folder that hidden videos are
     * renamed into.
     */
    private File ext, vault;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Environment is set to report mounted external storage for the screens' checks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each task handed to the AsyncTask executor is added to background, so the test decides
        // when it runs.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // The screens' MediaStore video queries and the registerMedia inserts go to this in-memory
        // provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ext = Environment.getExternalStorageDirectory();
        vault = new File(ext, ".torchplus/.torchplus_DoNotDelete/.file");   // made by MainActivity
        vault.mkdirs();
    }

    @Test
    public void addVideosFromTheDeviceHidesThemInTheVaultFolder() throws IOException {
        // a and b share the Trip folder, c sits in DCIM, and d is one level deeper, in its own
        // folder named old.
        File a = video("Movies/Trip/a.mp4"), b = video("Movies/Trip/b.mp4");
        video("DCIM/c.mp4");
        video("Movies/Trip/old/d.mp4");
        ActivityController<VideosHiddenActivity> hiddenCtl = Robolectric.buildActivity(VideosHiddenActivity.class,
                new Intent(app, VideosHiddenActivity.class).putExtra("FOLDER_NAME", "My Videos")).setup();
        VideosHiddenActivity hidden = hiddenCtl.get();
        // With no hidden videos in My Videos, the empty-state layout shows.
        assertEquals(View.VISIBLE, hidden.findViewById(R.id.layNoPhoto).getVisibility());

        hidden.findViewById(R.id.fab).performClick();
        // The floating button starts the device folder list, which is built from the intent it
        // fired.
        VideosGalleryFoldersActivity folders = start(hidden, VideosGalleryFoldersActivity.class);
        settle();
        GridView folderGrid = folders.findViewById(R.id.gridView1);
        // In name order, index 1 is Trip.
        assertEquals(3, folderGrid.getAdapter().getCount());   // DCIM, Trip, old (by name)
        View trip = folderGrid.getAdapter().getView(1, null, folderGrid);
        assertEquals("Trip", ((TextView) trip.findViewById(R.id.textViewFolderName)).getText().toString());
        // Trip counts only a and b. d is counted under its own folder, old.
        assertEquals("2", ((TextView) trip.findViewById(R.id.textViewFolderItemCount)).getText().toString());
        folderGrid.performItemClick(null, 1, 0);
        // Peeking leaves the intent queued, so start() below can still take it.
        Intent toVideos = shadowOf(folders).peekNextStartedActivity();
        assertEquals(a.getParent(), toVideos.getStringExtra("FOLDER_PATH"));
        assertEquals("My Videos", toVideos.getStringExtra("FOLDER_NAME"));

        VideosGalleryVideosActivity videos = start(folders, VideosGalleryVideosActivity.class);
        settle();
        GridView grid = videos.findViewById(R.id.gridView1);
        assertEquals(2, grid.getAdapter().getCount());
        // A long press enters selection mode and reports the event as handled.
        assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0));
        videos.findViewById(R.id.imageViewSelectAll).performClick();
        videos.findViewById(R.id.layHide).performClick();
        settle();

        assertFalse(a.exists());
        assertFalse(b.exists());
        // The vault file takes the name without its extension: a.mp4 becomes vault/a.
        assertTrue(new File(vault, "a").exists());
        assertTrue(new File(vault, "b").exists());
        assertTrue(videos.isFinishing());
        assertEquals(2, hiddenCount("My Videos", "Videos"));

        // Pausing and resuming makes the hidden grid read its rows again, now two.
        hiddenCtl.pause().resume();
        assertEquals(2, ((GridView) hidden.findViewById(R.id.gridView1)).getAdapter().getCount());
        assertEquals(View.GONE, hidden.findViewById(R.id.layNoPhoto).getVisibility());
    }

    @Test
    public void galleryGridSelectsSharesDeletesAndOpensThePager() throws IOException {
        File a = video("Movies/Trip/a.mp4"), b = video("Movies/Trip/b.mp4");
        // Both files are written within the same second and so share date_modified. The provider's
        // _id DESC tie-break puts b, inserted later, at position 0 and a at 1.
        VideosGalleryVideosActivity videos = gallery(a);
        GridView grid = videos.findViewById(R.id.gridView1);
        TextView counter = videos.findViewById(R.id.textViewSelectImages);
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.imageViewPlay).getVisibility());

        // The edit menu enters selection mode with nothing picked, so hiding only shows the toast.
        shadowOf(videos).clickMenuItem(R.id.action_edit);
        videos.findViewById(R.id.layHide).performClick();
        assertEquals(app.getString(R.string.strNoVideosSelected), ShadowToast.getTextOfLatestToast());
        grid.performItemClick(null, 1, 0);
        assertEquals("Select videos(1/2)", counter.getText().toString());
        // Select all toggles. The first press picks both (2/2), and the second clears them (0/2).
        videos.findViewById(R.id.imageViewSelectAll).performClick();
        assertEquals("Select videos(2/2)", counter.getText().toString());
        videos.findViewById(R.id.imageViewSelectAll).performClick();
        assertEquals("Select videos(0/2)", counter.getText().toString());
        // Position 1 is a, so the share intent carries only a.
        grid.performItemClick(null, 1, 0);
        videos.findViewById(R.id.layShare).performClick();
        assertSharedFiles(shadowOf(videos).getNextStartedActivity(), a);

        videos.onBackPressed();   // leaves selection mode, not the screen
        assertFalse(videos.isFinishing());
        assertEquals(View.GONE, videos.findViewById(R.id.layBottomMenu).getVisibility());
        // Outside selection mode, a tap opens the pager at that position with every path of the
        // grid.
        grid.performItemClick(null, 1, 0);
        Intent toPager = shadowOf(videos).getNextStartedActivity();
        assertEquals(VideosGalleryVideosSingleActivity.class.getName(), toPager.getComponent().getClassName());
        assertEquals(1, toPager.getIntExtra("POSITION", -1));
        assertEquals(a.getAbsolutePath(), toPager.getStringArrayListExtra("LIST").get(1));

        // The long press picks position 0, which is b, so the confirmed delete removes only b.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        videos.findViewById(R.id.layDelete).performClick();
        clickPositive();
        settle();
        assertFalse(b.exists());
        assertTrue(a.exists());
        assertEquals(1, grid.getAdapter().getCount());
    }

    @Test
    public void galleryPagerPlaysSharesHidesAndDeletesTheVideoOnScreen() throws IOException {
        File a = video("Movies/Trip/a.mp4"), b = video("Movies/Trip/b.mp4");
        // The list is b then a, and POSITION 1 opens the pager on a.
        ArrayList<String> list = new ArrayList<>(Arrays.asList(b.getAbsolutePath(), a.getAbsolutePath()));
        VideosGalleryVideosSingleActivity single = Robolectric.buildActivity(VideosGalleryVideosSingleActivity.class,
                new Intent(app, VideosGalleryVideosSingleActivity.class).putStringArrayListExtra("LIST", list)
                        .putExtra("POSITION", 1).putExtra("FOLDER_NAME", "My Videos")).setup().get();
        settle();
        ViewPager pager = single.findViewById(R.id.viewpager);
        assertEquals(1, pager.getCurrentItem());
        // The device pager's title shows the file name with its extension.
        assertEquals("a.mp4", ((TextView) single.findViewById(R.id.textView2)).getText().toString());

        // Each page is tagged with its file's path, so the page for a can be found even while b's
        // page is loaded.
        pager.findViewWithTag(a.getAbsolutePath()).findViewById(R.id.imageViewPlay).performClick();
        ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class,
                shadowOf(single).getNextStartedActivity()).setup();
        VideoView videoView = player.get().findViewById(R.id.videoView);
        // The video URI is the file's plain path. Starting the screen also starts playback.
        assertEquals(a.getAbsolutePath(), shadowOf(videoView).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(videoView).getCurrentVideoState());
        // The home button is handled and finishes the player.
        assertTrue(shadowOf(player.get()).clickMenuItem(android.R.id.home));
        assertTrue(player.get().isFinishing());

        // linearLayout2 shares the video on screen.
        single.findViewById(R.id.linearLayout2).performClick();
        assertSharedFiles(shadowOf(single).getNextStartedActivity(), a);

        // Hide; the pager is laid out again between the task's background work and its result.
        single.findViewById(R.id.linearLayout1).performClick();
        // Only the background half runs here. The result still waits on the main looper, so this
        // layout pass sees the pager's old page list.
        runBackground();
        layoutPass(pager);
        settle();
        assertFalse(a.exists());
        assertTrue(new File(vault, "a").exists());
        // The new row keeps a's device path as its old name, which is where unhiding puts it back.
        Cursor rows = new TorchPlusDbHelper(app).queryHiddenFilesByTypeAndFolder("My Videos", "Videos");
        assertTrue(rows.moveToFirst());
        assertEquals(a.getAbsolutePath(), rows.getString(rows.getColumnIndexOrThrow("HiddenFilesOldName")));
        rows.close();
        // Only b's page is left.
        assertEquals(1, pager.getAdapter().getCount());

        single.findViewById(R.id.linearLayout3).performClick();
        clickPositive();
        settle();
        assertFalse(b.exists());
        // Deleting the last page closes the pager.
        assertTrue(single.isFinishing());
    }

    @Test
    public void hiddenFolderGridUnhidesSharesAndDeletes() throws IOException {
        // a is synced and b is not. b, inserted second, is the newest and shows at position 0.
        File a = hiddenVideo("a", "Movies/Trip/a.mp4", 1), b = hiddenVideo("b", "Movies/Trip/b.mp4", 0);
        VideosHiddenActivity hidden = Robolectric.buildActivity(VideosHiddenActivity.class,
                new Intent(app, VideosHiddenActivity.class).putExtra("FOLDER_NAME", "My Videos")).setup().get();
        // The screen's title comes from the FOLDER_NAME extra.
        assertEquals("My Videos", hidden.getTitle().toString());
        GridView grid = hidden.findViewById(R.id.gridView1);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(View.GONE, hidden.findViewById(R.id.layNoPhoto).getVisibility());
        View newest = grid.getAdapter().getView(0, null, grid), older = grid.getAdapter().getView(1, null, grid);
        assertEquals(View.GONE, newest.findViewById(R.id.imageViewCloud).getVisibility());   // b, not synced
        assertEquals(View.VISIBLE, older.findViewById(R.id.imageViewCloud).getVisibility()); // a, synced
        assertEquals(View.VISIBLE, newest.findViewById(R.id.imageViewPlay).getVisibility());

        shadowOf(hidden).clickMenuItem(R.id.action_edit);
        hidden.findViewById(R.id.layHide).performClick();
        assertEquals(app.getString(R.string.strNoVideosSelected), ShadowToast.getTextOfLatestToast());
        grid.performItemClick(null, 1, 0);
        hidden.findViewById(R.id.layShare).performClick();
        assertSharedFiles(shadowOf(hidden).getNextStartedActivity(), a);
        hidden.findViewById(R.id.layHide).performClick();   // Unhide
        settle();
        assertFalse(a.exists());
        // The file goes back to the old name stored in its row.
        assertTrue(new File(ext, "Movies/Trip/a.mp4").exists());
        assertEquals(1, grid.getAdapter().getCount());
        // Unhiding ends selection mode, so the bottom menu hides.
        assertEquals(View.GONE, hidden.findViewById(R.id.layBottomMenu).getVisibility());

        assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0));
        hidden.findViewById(R.id.layDelete).performClick();
        clickPositive();
        settle();
        assertFalse(b.exists());
        assertEquals(0, grid.getAdapter().getCount());
        // With no rows left, the empty-state layout shows again, and the database keeps no rows
        // for the folder.
        assertEquals(View.VISIBLE, hidden.findViewById(R.id.layNoPhoto).getVisibility());
        assertEquals(0, hiddenCount("My Videos", "Videos"));
    }

    @Test
    public void hiddenPagerPlaysUnhidesSharesAndDeletes() throws IOException {
        File a = hiddenVideo("a", "Movies/Trip/a.mp4", 0), b = hiddenVideo("b", "Movies/Trip/b.mp4", 0);
        VideosHiddenActivity hidden = Robolectric.buildActivity(VideosHiddenActivity.class,
                new Intent(app, VideosHiddenActivity.class).putExtra("FOLDER_NAME", "My Videos")).setup().get();
        ((GridView) hidden.findViewById(R.id.gridView1)).performItemClick(null, 1, 0);
        VideosHiddenSingleActivity single = start(hidden, VideosHiddenSingleActivity.class);
        settle();
        ViewPager pager = single.findViewById(R.id.viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // The hidden pager's title is the vault file's name, a, which has no extension.
        assertEquals("a", ((TextView) single.findViewById(R.id.textView2)).getText().toString());

        pager.findViewWithTag(a.getAbsolutePath()).findViewById(R.id.imageViewPlay).performClick();
        Intent play = shadowOf(single).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        // The player gets the vault path in VIDEO_LINK.
        assertEquals(a.getAbsolutePath(), play.getStringExtra("VIDEO_LINK"));

        single.findViewById(R.id.linearLayout2).performClick();
        assertSharedFiles(shadowOf(single).getNextStartedActivity(), a);

        single.findViewById(R.id.linearLayout1).performClick();   // Unhide
        settle();
        assertFalse(a.exists());
        assertTrue(new File(ext, "Movies/Trip/a.mp4").exists());
        // Unhiding removes a's page and leaves b's.
        assertEquals(1, pager.getAdapter().getCount());

        single.findViewById(R.id.linearLayout3).performClick();
        clickPositive();
        settle();
        assertFalse(b.exists());
        // Deleting the last page closes the screen and removes the last row.
        assertTrue(single.isFinishing());
        assertEquals(0, hiddenCount("My Videos", "Videos"));
    }

    @Test
    public void hidingFromTheSdCardCopiesThenAsksForWriteAccess() throws IOException {
        File a = video("Movies/Trip/a.mp4");
        // This is the vault on the SD card, under the app's files folder.
        File sdVault = new File(ext, "Android/data/com.ixlevik.torchplus/files/.torchplus_DoNotDelete/.file");
        sdVault.mkdirs();
        // The prefs make ext itself the SD card, so a, which lives under ext, is treated as an SD
        // card file, and they point the SD vault to sdVault.
        app.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                .putString("pref_int_storage_name", "/storage/emulated/0")
                .putString("pref_ext_storage_name", ext.getAbsolutePath())
                .putString("pref_ext_storage_path", sdVault.getAbsolutePath()).commit();
        VideosGalleryVideosActivity videos = gallery(a);
        GridView grid = videos.findViewById(R.id.gridView1);
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        videos.findViewById(R.id.layHide).performClick();
        settle();
        assertTrue(new File(sdVault, "a").exists());
        assertTrue(a.exists());   // the original goes only through the granted tree
        Dialog access = ShadowDialog.getLatestDialog();
        // The dialog's button starts the folder picker with request code 42.
        access.findViewById(R.id.button1).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(videos).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        assertEquals(42, picker.requestCode);

        // This tree is DCIM on the card, not the card's root id.
        Uri notTheCardRoot = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "1234-5678:DCIM");
        // A tree that is not the card's root shows the invalid-directory toast, and no tree URI is
        // stored.
        shadowOf(videos).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(notTheCardRoot));
        assertEquals(app.getString(R.string.strInvalidDirectoryChosen), ShadowToast.getTextOfLatestToast());
        assertEquals("", app.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("pref_ext_uri_tree", ""));
    }

    @Test
    public void gridsChangeTheirListsOnlyOnTheMainThread() throws IOException {
        File a = video("Movies/Trip/a.mp4");
        video("Movies/Trip/b.mp4");
        ActivityController<VideosGalleryFoldersActivity> foldersCtl = Robolectric.buildActivity(
                VideosGalleryFoldersActivity.class).setup();
        settle();
        GridView folderGrid = foldersCtl.get().findViewById(R.id.gridView1);
        // Alps is added after the first load, so only a reload can show it.
        video("Movies/Alps/c.mp4");
        foldersCtl.pause().resume();
        runBackground();   // the reload's query is done, its result not yet delivered
        // The grid and its adapter still agree on the count, because the new folder list has not
        // reached the main thread.
        assertEquals(folderGrid.getCount(), folderGrid.getAdapter().getCount());
        settle();
        // After settling, the list shows two folders: Alps and Trip.
        assertEquals(2, folderGrid.getAdapter().getCount());

        VideosGalleryVideosActivity videos = gallery(a);
        GridView grid = videos.findViewById(R.id.gridView1);
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        videos.findViewById(R.id.layDelete).performClick();
        clickPositive();
        runBackground();
        // The same holds after a delete: the grid's count does not change until the result runs on
        // the main looper.
        assertEquals(grid.getCount(), grid.getAdapter().getCount());
        settle();
        assertEquals(1, grid.getAdapter().getCount());
    }

    @Test
    public void hidingVideosOfOneNameKeepsEachInItsOwnHiddenFile() throws IOException {
        // a.mp4 and a.mkv share the base name a. Registered with time 1, the mkv sorts as the
        // older one.
        File a = video("Movies/Trip/a.mp4"), b = write(new File(ext, "Movies/Trip/a.mkv"), "other bytes");
        registerMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, b, "video/x-matroska", 1);
        VideosGalleryVideosActivity videos = gallery(a);
        GridView grid = videos.findViewById(R.id.gridView1);
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        videos.findViewById(R.id.imageViewSelectAll).performClick();
        videos.findViewById(R.id.layHide).performClick();
        settle();
        // A third video named a is hidden through the pager.
        pager(video("Movies/Trip/a.webm")).findViewById(R.id.linearLayout1).performClick();
        settle();
        // Each gets its own vault file by a numbered suffix. a holds a.mp4, a1 holds a.mkv, and a2
        // holds a.webm, so no hide overwrites another.
        assertEquals("video bytesother bytesvideo bytes",
                read(new File(vault, "a")) + read(new File(vault, "a1")) + read(new File(vault, "a2")));
        assertEquals(3, hiddenCount("My Videos", "Videos"));
    }

    @Test
    public void failedHidesInThePagerKeepTheVideo() throws IOException {
        File a = video("Movies/Trip/a.mp4");
        // With no vault folder, the rename into it cannot happen. a stays, its page stays, and the
        // pager stays open.
        assertTrue(vault.delete());   // no vault folder to rename into
        VideosGalleryVideosSingleActivity single = pager(a);
        single.findViewById(R.id.linearLayout1).performClick();
        settle();
        assertTrue(a.exists());
        assertEquals(1, ((ViewPager) single.findViewById(R.id.viewpager)).getAdapter().getCount());
        assertFalse(single.isFinishing());

        // On the SD card with write access granted, a copy that fails leaves the original in place.
        File sd = sdCard.getRoot(), b = write(new File(sd, "Movies/b.mp4"), "video bytes");
        // Document queries under the external storage authority are answered by SdCardDocuments,
        // from the real files.
        Robolectric.setupContentProvider(TestHelpers.SdCardDocuments.class, "com.android.externalstorage.documents");
        // sd is made the card with a granted tree over its path. The SD vault pref points at a
        // folder that does not exist, so the copy into it fails.
        app.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                .putString("pref_int_storage_name", ext.getPath()).putString("pref_ext_storage_name", sd.getPath())
                .putString("pref_ext_storage_path", new File(sd, "missing").getPath())
                .putString("pref_ext_uri_tree", DocumentsContract.buildTreeDocumentUri(
                        "com.android.externalstorage.documents", sd.getPath()).toString()).commit();
        pager(b).findViewById(R.id.linearLayout1).performClick();
        settle();
        assertTrue(b.exists());
    }

    @Test
    public void unhidingToAnSdFolderTheTreeLacksKeepsTheHiddenVideo() throws IOException {
        File a = hiddenVideo("a", "Movies/Trip/a.mp4", 0);
        app.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                .putString("pref_int_storage_name", "/storage/emulated/0").putString("pref_ext_storage_name", ext.getPath())
                .putString("pref_ext_uri_tree", "content://com.android.externalstorage.documents/tree/1234-5678%3A").commit();
        // Only FOLDER_NAME is passed. The unhide below still acts on a, the folder's one row.
        VideosHiddenSingleActivity single = Robolectric.buildActivity(VideosHiddenSingleActivity.class,
                new Intent(app, VideosHiddenSingleActivity.class).putExtra("FOLDER_NAME", "My Videos")).setup().get();
        single.findViewById(R.id.linearLayout1).performClick();   // Unhide
        settle();
        // The stored tree's authority has no provider here, so the target folder is not found and
        // a stays in the vault.
        assertTrue(a.exists());
        VideosHiddenActivity hidden = Robolectric.buildActivity(VideosHiddenActivity.class,
                new Intent(app, VideosHiddenActivity.class).putExtra("FOLDER_NAME", "My Videos")).setup().get();
        GridView grid = hidden.findViewById(R.id.gridView1);
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        hidden.findViewById(R.id.layHide).performClick();
        settle();
        // Unhiding from the grid fails the same way. a keeps its bytes and its row.
        assertEquals("video bytes", read(a));
        assertEquals(1, hiddenCount("My Videos", "Videos"));
    }

    /** The device videos of the video's folder, opened for the vault folder "My Videos". */
    private VideosGalleryVideosActivity gallery(File video) {
        // This opens the device grid for the video's folder, then settles so its first load is
        // shown.
        VideosGalleryVideosActivity videos = Robolectric.buildActivity(VideosGalleryVideosActivity.class,
                new Intent(app, VideosGalleryVideosActivity.class).putExtra("FOLDER_PATH", video.getParent())
                        .putExtra("FOLDER_NAME", "My Videos")).setup().get();
        settle();
        return videos;
    }

    /**
     * The one-page device pager on the video. No POSITION extra is passed, so the pager uses its
     * own default.
     */
    private VideosGalleryVideosSingleActivity pager(File video) {
        ArrayList<String> list = new ArrayList<>(Arrays.asList(video.getAbsolutePath()));
        VideosGalleryVideosSingleActivity single = Robolectric.buildActivity(VideosGalleryVideosSingleActivity.class,
                new Intent(app, VideosGalleryVideosSingleActivity.class).putStringArrayListExtra("LIST", list)
                        .putExtra("FOLDER_NAME", "My Videos")).setup().get();
        settle();
        return single;
    }

    /**
     * Reads the file as UTF-8, the same encoding write() uses.
     */
    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private File video(String relativePath) throws IOException {
        // Every video holds the same bytes. date_modified is in seconds (lastModified / 1000), so
        // files written within one second tie.
        File file = write(new File(ext, relativePath), "video bytes");
        registerMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, file, "video/mp4", file.lastModified() / 1000);
        return file;
    }

    private File hiddenVideo(String name, String originalPath, int synced) throws IOException {
        // The vault file gets the given name, and the original's folder is made so an unhide has
        // somewhere to write.
        File file = write(new File(vault, name), "video bytes");
        new File(ext, originalPath).getParentFile().mkdirs();
        new TorchPlusDbHelper(app).insertHiddenFile(new File(ext, originalPath).getAbsolutePath(),
                file.getAbsolutePath(), "My Videos", "Videos", synced);
        return file;
    }

    /** Builds the screen the given activity started last, as the system would. */
    private static <T extends Activity> T start(Activity from, Class<T> type) {
        // This takes the next started intent off the queue and checks it names the expected screen
        // before building that screen.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Runs the AsyncTasks' background work queued so far and the main looper after it. */
    private void settle() {
        // Each round lets the main looper run 300 ms and then the queued background work. Five
        // rounds allow a result to queue more work several times over.
        for (int round = 0; round < 5; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            runBackground();
        }
        // The last idle delivers the results of the final round's background work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Runs the AsyncTasks' background work queued so far; their results wait on the main looper. */
    private void runBackground() {
        // The queue is copied and cleared first, because running a task can queue new ones. Those
        // wait for the next call.
        List<Runnable> queued = new ArrayList<>(background);
        background.clear();
        for (Runnable r : queued) r.run();
    }
}
