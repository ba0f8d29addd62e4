package com.ixlevik.torchplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.ixlevik.torchplus.plus.images.ImagesGalleryFoldersActivity;
import com.ixlevik.torchplus.plus.images.ImagesGalleryImagesActivity;
import com.ixlevik.torchplus.plus.images.ImagesHiddenActivity;
import com.ixlevik.torchplus.utils.TorchPlusDbHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Jobs 16 and 17: adding images from the device into a vault folder, and the vault folder's hidden images. */
@RunWith(RobolectricTestRunner.class)
public class ImagesTest {

    private static final String VAULT_FOLDER = "My Images";

    private File storage;
    private File vault;

    /** The device's MediaStore for images: a table the app queries through the ContentResolver. */
    public static class MediaStoreImages extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE images(_id INTEGER PRIMARY KEY, title TEXT, _data TEXT, mime_type TEXT,"
                    + " _size INTEGER, date_modified INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return db.query("images", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("images", null, values)));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete("images", selection, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update("images", values, selection, args);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    @Before
    public void setUp() {
        // Background work of the AsyncTasks runs at once; their results are delivered by idling the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.setupContentProvider(MediaStoreImages.class, MediaStore.AUTHORITY);
        storage = Environment.getExternalStorageDirectory();
        // The vault folder MainActivity creates on external storage.
        vault = new File(storage, ".torchplus/.torchplus_DoNotDelete/.file");
        assertTrue(vault.mkdirs());
    }

    /** Writes an image file and registers it with MediaStore, as the camera or a download would. */
    private File deviceImage(String folder, String name, long modified) throws IOException {
        File dir = new File(storage, folder);
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, 4});
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, name);
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.SIZE, file.length());
        values.put(MediaStore.Images.Media.DATE_MODIFIED, modified);
        ApplicationProvider.getApplicationContext().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Activity start(Intent intent) {
        Activity activity = Robolectric.buildActivity(classOf(intent), intent).setup().get();
        idle();
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Intent hiddenImagesIntent() {
        return new Intent(ApplicationProvider.getApplicationContext(), ImagesHiddenActivity.class)
                .putExtra("FOLDER_NAME", VAULT_FOLDER);
    }

    @Test
    public void addImagesFromDeviceFolderHidesThemIntoTheVault() throws IOException {
        File first = deviceImage("Pictures/Trip", "beach.jpg", 2000);
        File second = deviceImage("Pictures/Trip", "hill.jpg", 1000);
        deviceImage("DCIM/Camera", "cat.jpg", 3000);

        Activity hidden = start(hiddenImagesIntent());
        hidden.findViewById(R.id.fab).performClick();
        Intent foldersIntent = shadowOf(hidden).getNextStartedActivity();
        assertEquals(ImagesGalleryFoldersActivity.class.getName(), foldersIntent.getComponent().getClassName());

        // The device's image folders, sorted by name, with their image counts.
        Activity folders = start(foldersIntent);
        GridView folderGrid = folders.findViewById(R.id.gridView1);
        assertEquals(2, folderGrid.getAdapter().getCount());
        View trip = folderGrid.getChildAt(1);
        assertEquals("Trip", ((TextView) trip.findViewById(R.id.textViewFolderName)).getText().toString());
        assertEquals("2", ((TextView) trip.findViewById(R.id.textViewFolderItemCount)).getText().toString());
        trip.performClick();
        Intent imagesIntent = shadowOf(folders).getNextStartedActivity();
        assertEquals(ImagesGalleryImagesActivity.class.getName(), imagesIntent.getComponent().getClassName());
        assertEquals(first.getParent(), imagesIntent.getStringExtra("FOLDER_PATH"));
        assertEquals(VAULT_FOLDER, imagesIntent.getStringExtra("FOLDER_NAME"));

        // The folder's images, newest first; a long press starts the selection, a tap adds the other one.
        Activity images = start(imagesIntent);
        GridView grid = images.findViewById(R.id.gridView1);
        assertEquals(2, grid.getAdapter().getCount());
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        assertEquals("Select images(2/2)",
                ((TextView) images.findViewById(R.id.textViewSelectImages)).getText().toString());

        images.findViewById(R.id.layHide).performClick();
        idle();

        File hiddenFirst = new File(vault, "beach");
        File hiddenSecond = new File(vault, "hill");
        assertFalse(first.exists());
        assertFalse(second.exists());
        assertTrue(hiddenFirst.exists());
        assertTrue(hiddenSecond.exists());
        assertTrue(images.isFinishing());
        try (Cursor rows = new TorchPlusDbHelper(images).queryHiddenFilesByTypeAndFolder(VAULT_FOLDER, "Images")) {
            assertEquals(2, rows.getCount());
        }

        // Back in the vault folder, both images are listed.
        Activity again = start(hiddenImagesIntent());
        GridView hiddenGrid = again.findViewById(R.id.gridView1);
        assertEquals(2, hiddenGrid.getAdapter().getCount());
        assertEquals(View.GONE, again.findViewById(R.id.layNoPhoto).getVisibility());
    }
}
