/*
 * Robolectric tests cover hiding images from device storage into the vault folder "My Images" and
 * the vault folder's own screens for unhiding, sharing and deleting. Device images are written as
 * real JPEG files and registered with a test MediaStore provider; hidden ones are written into the
 * vault directory with a DB row. Each screen is started with start(), which builds the activity
 * for the intent and idles so queued AsyncTask results reach the views. Assertions then check the
 * files on disk, the DB rows, toasts, dialogs and the next started activity or service. SD-card
 * cases use a temporary folder as the card's root, preferences naming the storage roots, and a
 * documents provider registered under the external-storage authority.
 */
package com.ixlevik.torchplus;

import static com.ixlevik.torchplus.TestHelpers.assertSharedFiles;
import static com.ixlevik.torchplus.TestHelpers.awaitPicture;
import static com.ixlevik.torchplus.TestHelpers.clickPositive;
import static com.ixlevik.torchplus.TestHelpers.hiddenCount;
import static com.ixlevik.torchplus.TestHelpers.idle;
import static com.ixlevik.torchplus.TestHelpers.layoutPass;
import static com.ixlevik.torchplus.TestHelpers.registerMedia;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ixlevik.torchplus.TestHelpers.MediaStoreProvider;
import com.ixlevik.torchplus.backup.BackupToCloudService;
import com.ixlevik.torchplus.plus.images.ImagesGalleryFoldersActivity;
import com.ixlevik.torchplus.plus.images.ImagesGalleryImagesActivity;
import com.ixlevik.torchplus.plus.images.ImagesGalleryImagesSingleActivity;
import com.ixlevik.torchplus.plus.images.ImagesHiddenActivity;
import com.ixlevik.torchplus.plus.images.ImagesHiddenSingleActivity;
import com.ixlevik.torchplus.utils.TorchPlusDbHelper;
import com.squareup.picasso.PicassoProvider;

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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** Adding images from the device into a vault folder, and the vault folder's hidden images. */
@RunWith(RobolectricTestRunner.class)
public class ImagesTest {

    /**
     * Passed as the FOLDER_NAME extra and stored as the folder column of every hidden row.
     */
    private static final String VAULT_FOLDER = "My Images";

    /** A folder two levels below the file system's root, like an SD card's /storage/1234-5678. */
    @Rule
    public TemporaryFolder sdCard = new TemporaryFolder(new File("/tmp"));

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The shadow external storage root under which device images are written.
     */
    private File storage;
    private File vault;

    @Before
    public void setUp() {
        // Background work of the AsyncTasks runs at once; their results are delivered by idling the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Registered under MediaStore's authority, so the app's media queries reach the test
        // provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // The manifest's provider that gives Picasso its context, which a device creates at start.
        Robolectric.setupContentProvider(PicassoProvider.class);
        storage = Environment.getExternalStorageDirectory();
        // The vault folder MainActivity creates on external storage.
        vault = new File(storage, ".torchplus/.torchplus_DoNotDelete/.file");
        // mkdirs returns false for an existing directory, so this also requires a fresh vault.
        assertTrue(vault.mkdirs());
    }

    /** Writes an image file and registers it with MediaStore. */
    private static File deviceImage(File dir, String name, long modified) throws IOException {
        // The result is ignored because several images share a folder and the directory may
        // already exist.
        dir.mkdirs();
        File file = new File(dir, name);
        writeImage(file);
        // The modified time sets the order: newer images come first in a folder's grid.
        registerMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file, "image/jpeg", modified);
        return file;
    }

    private static void writeImage(File file) throws IOException {
        // Uses the JVM's own ImageIO; write returns false if no JPEG writer exists, which would
        // leave the file unwritten.
        assertTrue(ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", file));
    }

    private static Activity start(Intent intent) {
        // setup() runs the activity to resumed and visible; the idle() after it delivers the first
        // AsyncTask results.
        Activity activity = Robolectric.buildActivity(Start.classOf(intent), intent).setup().get();
        idle();
        return activity;
    }

    private Intent hiddenImagesIntent() {
        return new Intent(app, ImagesHiddenActivity.class)
                .putExtra("FOLDER_NAME", VAULT_FOLDER);
    }

    @Test
    public void addImagesFromDeviceFolderHidesThemIntoTheVault() throws Exception {
        File first = deviceImage(new File(storage, "Pictures/Trip"), "beach.jpg", 2000);
        File second = deviceImage(new File(storage, "Pictures/Trip"), "hill.jpg", 1000);
        // A second device folder, so the folder grid has two entries.
        deviceImage(new File(storage, "DCIM/Camera"), "cat.jpg", 3000);

        Activity hidden = start(hiddenImagesIntent());
        hidden.findViewById(R.id.fab).performClick();
        Intent foldersIntent = shadowOf(hidden).getNextStartedActivity();
        assertEquals(ImagesGalleryFoldersActivity.class.getName(), foldersIntent.getComponent().getClassName());

        // The device's image folders, sorted by name, with their image counts.
        Activity folders = start(foldersIntent);
        GridView folderGrid = folders.findViewById(R.id.gridView1);
        assertEquals(2, folderGrid.getAdapter().getCount());
        // Folders sort by name, so Camera is child 0 and Trip is child 1.
        View trip = folderGrid.getChildAt(1);
        assertEquals("Trip", ((TextView) trip.findViewById(R.id.textViewFolderName)).getText().toString());
        assertEquals("2", ((TextView) trip.findViewById(R.id.textViewFolderItemCount)).getText().toString());
        assertNotNull(awaitPicture(trip.findViewById(R.id.imageView1), null));
        trip.performClick();
        Intent imagesIntent = shadowOf(folders).getNextStartedActivity();
        assertEquals(ImagesGalleryImagesActivity.class.getName(), imagesIntent.getComponent().getClassName());
        // The images screen gets the device folder's path and the vault folder name it should hide
        // into.
        assertEquals(first.getParent(), imagesIntent.getStringExtra("FOLDER_PATH"));
        assertEquals(VAULT_FOLDER, imagesIntent.getStringExtra("FOLDER_NAME"));

        // The folder's images, newest first; a long press starts the selection, a tap adds the other one.
        Activity images = start(imagesIntent);
        GridView grid = images.findViewById(R.id.gridView1);
        assertEquals(2, grid.getAdapter().getCount());
        // Index 0 is beach.jpg (modified 2000), the newer of the two.
        longPress(grid, 0);
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        assertEquals("Select images(2/2)",
                ((TextView) images.findViewById(R.id.textViewSelectImages)).getText().toString());

        images.findViewById(R.id.layHide).performClick();
        idle();

        // Hidden files are named after the original without its extension.
        File hiddenFirst = new File(vault, "beach");
        File hiddenSecond = new File(vault, "hill");
        assertFalse(first.exists());
        assertFalse(second.exists());
        assertTrue(hiddenFirst.exists());
        assertTrue(hiddenSecond.exists());
        // The images screen finishes after the hide.
        assertTrue(images.isFinishing());
        // try-with-resources closes the cursor. The last row is expected to be beach.jpg, the
        // image selected first.
        try (Cursor rows = new TorchPlusDbHelper(images).queryHiddenFilesByTypeAndFolder(VAULT_FOLDER, "Images")) {
            assertEquals(2, rows.getCount());
            rows.moveToLast();
            assertEquals(first.getPath(), rows.getString(rows.getColumnIndexOrThrow("HiddenFilesOldName")));
            assertEquals(hiddenFirst.getPath(), rows.getString(rows.getColumnIndexOrThrow("HiddenFilesNewName")));
        }
        // The ads stand-in reports no ad: the banner stays hidden and the interstitial asked for on Hide (online)
        // stops nothing; without pro no cloud backup is asked for.
        assertEquals(View.GONE, images.findViewById(R.id.adView).getVisibility());
        assertNull(shadowOf(images).getNextStartedService());

        // Back in the vault folder, both images are listed.
        Activity again = start(hiddenImagesIntent());
        GridView hiddenGrid = again.findViewById(R.id.gridView1);
        assertEquals(2, hiddenGrid.getAdapter().getCount());
        // The empty-folder view stays gone because the vault folder now lists images.
        assertEquals(View.GONE, again.findViewById(R.id.layNoPhoto).getVisibility());
    }

    @Test
    public void deviceImageViewerHidesSharesAndDeletesTheShownImage() throws Exception {
        // Pro: no ads, and each hide asks for the cloud backup.
        app.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("pref_pro_app_purchased", true).commit();
        File older = deviceImage(new File(storage, "Pictures/Trip"), "beach.jpg", 1000);
        File newer = deviceImage(new File(storage, "Pictures/Trip"), "hill.jpg", 2000);
        Intent imagesIntent = new Intent(app, ImagesGalleryImagesActivity.class)
                .putExtra("FOLDER_PATH", older.getParent()).putExtra("FOLDER_NAME", VAULT_FOLDER);
        Activity images = start(imagesIntent);
        GridView grid = images.findViewById(R.id.gridView1);
        // Child 0 is hill.jpg, modified 2000, so the viewer opens on it, as textView2 then shows.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent viewerIntent = shadowOf(images).getNextStartedActivity();
        assertEquals(ImagesGalleryImagesSingleActivity.class.getName(), viewerIntent.getComponent().getClassName());

        Activity viewer = start(viewerIntent);
        ViewPager pager = viewer.findViewById(R.id.viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("hill.jpg", ((TextView) viewer.findViewById(R.id.textView2)).getText().toString());
        // Both pages must load a picture, not only the one shown.
        assertNotNull(awaitPicture((ImageView) pager.getChildAt(0), null));
        assertNotNull(awaitPicture((ImageView) pager.getChildAt(1), null));

        // Hide; the pager is laid out again before the task's result reaches the screen.
        viewer.findViewById(R.id.linearLayout1).performClick();
        layoutPass(pager);
        idle();
        assertFalse(newer.exists());
        // hill.jpg is gone from the device and stored as "hill" in the vault, with one DB row;
        // because pro is set, the backup service is started.
        assertTrue(new File(vault, "hill").exists());
        assertEquals(1, hiddenCount(VAULT_FOLDER, "Images"));
        assertEquals(BackupToCloudService.class.getName(),
                shadowOf(viewer).getNextStartedService().getComponent().getClassName());
        // The hidden image leaves the pager, so only beach.jpg remains.
        assertEquals(1, pager.getAdapter().getCount());

        viewer.findViewById(R.id.linearLayout2).performClick();
        // Share now acts on the remaining, older image.
        assertSharedFiles(shadowOf(viewer).getNextStartedActivity(), older);

        viewer.findViewById(R.id.linearLayout3).performClick();
        clickPositive();
        assertFalse(older.exists());
        // Deleting the last shown image finishes the viewer.
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void deviceFolderSelectionSelectAllShareAndDelete() throws IOException {
        File a = deviceImage(new File(storage, "Pictures/Trip"), "beach.jpg", 1000);
        File b = deviceImage(new File(storage, "Pictures/Trip"), "hill.jpg", 2000);
        Activity images = start(new Intent(app, ImagesGalleryImagesActivity.class)
                .putExtra("FOLDER_PATH", a.getParent()).putExtra("FOLDER_NAME", VAULT_FOLDER));
        TextView counter = images.findViewById(R.id.textViewSelectImages);

        // The edit menu item opens the selection bar with nothing selected, as the 0/2 counter
        // shows.
        shadowOf(images).clickMenuItem(R.id.action_edit);
        assertEquals(View.VISIBLE, images.findViewById(R.id.layBottomMenu).getVisibility());
        assertEquals("Select images(0/2)", counter.getText().toString());
        // Hide with no selection only shows a toast.
        images.findViewById(R.id.layHide).performClick();
        assertEquals("No images selected", ShadowToast.getTextOfLatestToast());

        View selectAll = images.findViewById(R.id.imageViewSelectAll);
        // Select-all toggles: all, none, then all again, so share and delete act on both.
        selectAll.performClick();
        assertEquals("Select images(2/2)", counter.getText().toString());
        selectAll.performClick();
        assertEquals("Select images(0/2)", counter.getText().toString());
        selectAll.performClick();

        images.findViewById(R.id.layShare).performClick();
        // Shared files are listed newest first: hill (2000) before beach (1000).
        assertSharedFiles(shadowOf(images).getNextStartedActivity(), b, a);

        images.findViewById(R.id.layDelete).performClick();
        clickPositive();
        assertFalse(a.exists());
        assertFalse(b.exists());
        // With the device folder emptied, the screen finishes.
        assertTrue(images.isFinishing());
    }

    @Test
    public void sdCardFolderIsCopiedIntoItsVaultThenDeletedThroughTheGrantedTree() throws IOException {
        File sd = sdCard.getRoot();
        // The card's vault sits in the app's own directory on the card and is created up front, so
        // the copy can succeed.
        File sdVault = new File(sd, "Android/data/com.ixlevik.torchplus/files/.torchplus_DoNotDelete/.file");
        assertTrue(sdVault.mkdirs());
        // The storage roots MainActivity stores.
        SharedPreferences prefs = app.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // The internal root, the card's root and the card's vault, which the app compares paths
        // against.
        prefs.edit().putString("pref_int_storage_name", storage.getPath())
                .putString("pref_ext_storage_name", sd.getPath())
                .putString("pref_ext_storage_path", sdVault.getPath()).commit();
        String documents = "com.android.externalstorage.documents";
        // Documents-provider operations on the card's tree go to the test provider under the real
        // authority.
        Robolectric.setupContentProvider(TestHelpers.SdCardDocuments.class, documents);
        // An internal image gives a second folder, so the grid's mark can be compared.
        deviceImage(new File(storage, "DCIM/Camera"), "cat.jpg", 1000);
        File photo = deviceImage(new File(sd, "DCIM/Holiday"), "sea.jpg", 2000);

        // Only the SD card's folder carries the SD-card mark.
        Activity folders = start(new Intent(app, ImagesGalleryFoldersActivity.class)
                .putExtra("FOLDER_NAME", VAULT_FOLDER));
        GridView folderGrid = folders.findViewById(R.id.gridView1);
        // Camera (internal) sorts first and shows no menu icon; Holiday on the card shows it.
        assertEquals(View.GONE, folderGrid.getChildAt(0).findViewById(R.id.imageViewMenu).getVisibility());
        assertEquals(View.VISIBLE, folderGrid.getChildAt(1).findViewById(R.id.imageViewMenu).getVisibility());
        folderGrid.getChildAt(1).performClick();

        // Hide copies the image into the SD card's vault, then asks for write access to remove the original.
        Activity images = start(shadowOf(folders).getNextStartedActivity());
        longPress(images.findViewById(R.id.gridView1), 0);
        images.findViewById(R.id.layHide).performClick();
        idle();
        File hidden = new File(sdVault, "sea");
        assertTrue(hidden.exists());
        // The copy exists and its row is written, but the original stays until write access to the
        // card is granted.
        assertTrue(photo.exists());
        try (Cursor rows = new TorchPlusDbHelper(images).queryHiddenFilesByTypeAndFolder(VAULT_FOLDER, "Images")) {
            assertTrue(rows.moveToFirst());
            assertEquals(hidden.getPath(), rows.getString(rows.getColumnIndexOrThrow("HiddenFilesNewName")));
        }
        // The dialog's button asks for a document tree, with request code 42.
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(images).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        assertEquals(42, pick.requestCode);

        // A folder that is not the card's root is refused; the card's root is kept and the original deleted.
        Uri wrongTree = DocumentsContract.buildTreeDocumentUri(documents, new File(sd, "DCIM").getPath());
        shadowOf(images).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(wrongTree));
        idle();
        assertEquals("Invalid directory chosen", ShadowToast.getTextOfLatestToast());
        // The refused tree is not stored.
        assertEquals("", prefs.getString("pref_ext_uri_tree", ""));
        Uri tree = DocumentsContract.buildTreeDocumentUri(documents, sd.getPath());
        shadowOf(images).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(tree));
        idle();
        // The tree of the card's root is stored as its URI string, and the pending original is
        // then deleted.
        assertEquals(tree.toString(), prefs.getString("pref_ext_uri_tree", ""));
        assertFalse(photo.exists());
        assertTrue(hidden.exists());
    }

    @Test
    public void hiddenImagesUnhideBackToTheirPathsDeleteAndShare() throws IOException {
        File[] originals = new File[3];
        File[] hidden = new File[3];
        TorchPlusDbHelper db = new TorchPlusDbHelper(app);
        for (int i = 0; i < 3; i++) {
            originals[i] = new File(storage, "Pictures/Trip/img" + i + ".jpg");
            hidden[i] = new File(vault, "img" + i);
            writeImage(hidden[i]);
            // The first one is already in the cloud.
            db.insertHiddenFile(originals[i].getPath(), hidden[i].getPath(), VAULT_FOLDER, "Images", i == 0 ? 1 : 0);
        }
        // The original folder must exist for unhiding to write into it; the originals themselves
        // are not written.
        originals[0].getParentFile().mkdirs();

        Activity activity = start(hiddenImagesIntent());
        GridView grid = activity.findViewById(R.id.gridView1);
        // Newest row first; only the synced one carries the cloud badge.
        assertEquals(3, grid.getAdapter().getCount());
        // Rows are shown newest first, so child 0 is img2 with no badge and child 2 is img0 with
        // the badge.
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.imageViewCloud).getVisibility());
        assertEquals(View.VISIBLE, grid.getChildAt(2).findViewById(R.id.imageViewCloud).getVisibility());

        // Select img2 and img1, share them, then unhide them.
        longPress(grid, 0);
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        assertEquals("Select images(2/3)",
                ((TextView) activity.findViewById(R.id.textViewSelectImages)).getText().toString());
        activity.findViewById(R.id.layShare).performClick();
        // Share sends the vault copies, not the original paths.
        assertSharedFiles(shadowOf(activity).getNextStartedActivity(), hidden[2], hidden[1]);
        // On this screen the hide button unhides: the files go back to their recorded original
        // paths.
        activity.findViewById(R.id.layHide).performClick();
        idle();
        assertTrue(originals[2].exists());
        assertTrue(originals[1].exists());
        assertFalse(hidden[2].exists());
        assertFalse(hidden[1].exists());
        assertEquals(1, grid.getAdapter().getCount());
        // With the selection done, the bottom menu is gone and only img0 is listed.
        assertEquals(View.GONE, activity.findViewById(R.id.layBottomMenu).getVisibility());

        // Delete the last one through the edit menu's selection: the vault folder is then empty.
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        activity.findViewById(R.id.layDelete).performClick();
        clickPositive();
        assertFalse(hidden[0].exists());
        // img0's original was never written, and deleting must not restore it.
        assertFalse(originals[0].exists());
        assertEquals(0, hiddenCount(VAULT_FOLDER, "Images"));
        assertEquals(0, grid.getAdapter().getCount());
        // With the folder empty, the empty-folder view is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layNoPhoto).getVisibility());
    }

    @Test
    public void hiddenImageViewerUnhidesSharesAndDeletesTheShownImage() throws Exception {
        File original = new File(storage, "Pictures/Trip/a.jpg");
        original.getParentFile().mkdirs();
        File hiddenA = new File(vault, "a");
        File hiddenB = new File(vault, "b");
        writeImage(hiddenA);
        writeImage(hiddenB);
        TorchPlusDbHelper db = new TorchPlusDbHelper(app);
        db.insertHiddenFile(original.getPath(), hiddenA.getPath(), VAULT_FOLDER, "Images", 0);
        db.insertHiddenFile(new File(storage, "Pictures/Trip/b.jpg").getPath(), hiddenB.getPath(), VAULT_FOLDER, "Images", 0);

        Activity list = start(hiddenImagesIntent());
        GridView grid = list.findViewById(R.id.gridView1);
        // Rows are newest first, so child 1 is the row for a; the viewer opens there and shows the
        // hidden name "a".
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        Intent viewerIntent = shadowOf(list).getNextStartedActivity();
        assertEquals(ImagesHiddenSingleActivity.class.getName(), viewerIntent.getComponent().getClassName());

        Activity viewer = start(viewerIntent);
        ViewPager pager = viewer.findViewById(R.id.viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("a", ((TextView) viewer.findViewById(R.id.textView2)).getText().toString());
        assertNotNull(awaitPicture((ImageView) pager.getChildAt(0), null));

        viewer.findViewById(R.id.linearLayout2).performClick();
        assertSharedFiles(shadowOf(viewer).getNextStartedActivity(), hiddenA);

        // Unhiding moves a back to its original path and drops it from the pager.
        viewer.findViewById(R.id.linearLayout1).performClick();
        idle();
        assertTrue(original.exists());
        assertFalse(hiddenA.exists());
        assertEquals(1, pager.getAdapter().getCount());

        // Deleting b, the last image, removes its file and row and finishes the viewer.
        viewer.findViewById(R.id.linearLayout3).performClick();
        clickPositive();
        assertFalse(hiddenB.exists());
        assertEquals(0, hiddenCount(VAULT_FOLDER, "Images"));
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void deviceFoldersStayAsShownUntilTheRescanOnReturnIsDone() throws IOException {
        File camera = deviceImage(new File(storage, "DCIM/Camera"), "cat.jpg", 1000);
        ActivityController<ImagesGalleryFoldersActivity> folders = Robolectric.buildActivity(ImagesGalleryFoldersActivity.class,
                new Intent(app, ImagesGalleryFoldersActivity.class).putExtra("FOLDER_NAME", VAULT_FOLDER)).setup();
        // The first scan's result is delivered, showing only Camera.
        idle();
        // A folder that sorts first appears meanwhile; the shown row is tapped before the rescan's result arrives.
        deviceImage(new File(storage, "Pictures/Beach"), "sea.jpg", 2000);
        folders.pause().resume();
        GridView grid = folders.get().findViewById(R.id.gridView1);
        // Before the rescan's result is delivered, child 0 still opens Camera's path.
        grid.getChildAt(0).performClick();
        assertEquals(camera.getParent(), shadowOf(folders.get()).getNextStartedActivity().getStringExtra("FOLDER_PATH"));
        idle();
        // Idling delivers the rescan, and the grid then lists both folders.
        assertEquals(2, grid.getAdapter().getCount());
    }

    @Test
    public void hidingTwoImagesOfOneNameKeepsBoth() throws IOException {
        File jpg = deviceImage(new File(storage, "Pictures/Trip"), "beach.jpg", 1000);
        deviceImage(new File(storage, "Pictures/Trip"), "beach.png", 2000);
        Activity images = start(new Intent(app, ImagesGalleryImagesActivity.class)
                .putExtra("FOLDER_PATH", jpg.getParent()).putExtra("FOLDER_NAME", VAULT_FOLDER));
        shadowOf(images).clickMenuItem(R.id.action_edit);
        images.findViewById(R.id.imageViewSelectAll).performClick();
        images.findViewById(R.id.layHide).performClick();
        idle();
        // Both files reduce to the base name "beach", so the second one gets "beach1" and neither
        // overwrites the other.
        assertTrue(new File(vault, "beach").exists());
        assertTrue(new File(vault, "beach1").exists());
    }

    /** The SD card as MainActivity stores it, with its vault folder not made, and write access to it granted. */
    private File sdCardWithTree() {
        File sd = sdCard.getRoot();
        String documents = "com.android.externalstorage.documents";
        Robolectric.setupContentProvider(TestHelpers.SdCardDocuments.class, documents);
        // The vault path on the card is never created, while a tree of the card's root is already
        // granted, so no access prompt is needed.
        app.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                .putString("pref_int_storage_name", storage.getPath()).putString("pref_ext_storage_name", sd.getPath())
                .putString("pref_ext_storage_path", new File(sd, "Android/data/.file").getPath())
                .putString("pref_ext_uri_tree", DocumentsContract.buildTreeDocumentUri(documents, sd.getPath()).toString())
                .commit();
        return sd;
    }

    @Test
    public void sdCardHideWhoseCopyFailsKeepsTheOriginal() throws IOException {
        // Hiding from the grid cannot copy into the missing vault directory, so the original
        // stays.
        File photo = deviceImage(new File(sdCardWithTree(), "DCIM/Holiday"), "sea.jpg", 1000);
        Activity images = start(new Intent(app, ImagesGalleryImagesActivity.class)
                .putExtra("FOLDER_PATH", photo.getParent()).putExtra("FOLDER_NAME", VAULT_FOLDER));
        longPress(images.findViewById(R.id.gridView1), 0);
        images.findViewById(R.id.layHide).performClick();
        idle();
        assertTrue(photo.exists());

        // The single-image viewer receives the same path through its LIST extra; its hide must
        // also keep the original and write no row.
        Activity viewer = start(new Intent(app, ImagesGalleryImagesSingleActivity.class)
                .putStringArrayListExtra("LIST", new ArrayList<>(List.of(photo.getPath())))
                .putExtra("FOLDER_NAME", VAULT_FOLDER));
        viewer.findViewById(R.id.linearLayout1).performClick();
        idle();
        assertTrue(photo.exists());
        assertEquals(0, hiddenCount(VAULT_FOLDER, "Images"));
    }

    @Test
    public void unhideIntoAFolderMissingFromTheSdCardKeepsTheImageHidden() throws IOException {
        File hidden = new File(vault, "a");
        writeImage(hidden);
        // The original path points into a card folder that does not exist.
        new TorchPlusDbHelper(app).insertHiddenFile(new File(sdCardWithTree(), "DCIM/Gone/a.jpg").getPath(),
                hidden.getPath(), VAULT_FOLDER, "Images", 0);
        // No LIST extra is given: the viewer shows the DB rows of the vault folder.
        Activity viewer = start(new Intent(app, ImagesHiddenSingleActivity.class).putExtra("FOLDER_NAME", VAULT_FOLDER));
        viewer.findViewById(R.id.linearLayout1).performClick();
        idle();
        // The unhide fails, so the file stays hidden and remains in the pager.
        assertTrue(hidden.exists());
        assertEquals(1, ((ViewPager) viewer.findViewById(R.id.viewpager)).getAdapter().getCount());

        // The grid's unhide path must also keep the file and its one row.
        Activity grid = start(hiddenImagesIntent());
        longPress(grid.findViewById(R.id.gridView1), 0);
        grid.findViewById(R.id.layHide).performClick();
        idle();
        assertTrue(hidden.exists());
        assertEquals(1, hiddenCount(VAULT_FOLDER, "Images"));
    }

    /** A finger held on a grid cell past the tap and long-press timeouts, then lifted. */
    private static void longPress(GridView grid, int position) {
        View cell = grid.getChildAt(position);
        // Touches the centre of the cell in the grid's coordinates.
        float x = cell.getLeft() + cell.getWidth() / 2f;
        float y = cell.getTop() + cell.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper())
                .idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
        // The up event reuses the down time as its start time but carries the advanced clock as
        // its event time.
        grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }
}
