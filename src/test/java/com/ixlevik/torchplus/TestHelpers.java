package com.ixlevik.torchplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.ixlevik.torchplus.activities.MainActivity;
import com.ixlevik.torchplus.utils.TorchPlusDbHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

/** What several test classes do alike: the main looper, dialogs, files, the screen started next, MediaStore. */
final class TestHelpers {

    private TestHelpers() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the vault home and lets it settle. */
    static MainActivity openHome() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Presses the positive button of the latest alert dialog and lets what it started finish. */
    static void clickPositive() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Writes the text into the file, making its folder first. */
    static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /** The class name of the screen the intent opens, or null for no intent. */
    static String started(Intent intent) {
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** The class name of the screen the activity started next, or null if it started none. */
    static String started(Activity activity) {
        return started(shadowOf(activity).getNextStartedActivity());
    }

    /** How many hidden-file rows the vault folder holds for the type. */
    static int hiddenCount(String folder, String type) {
        try (Cursor rows = new TorchPlusDbHelper(RuntimeEnvironment.getApplication())
                .queryHiddenFilesByTypeAndFolder(folder, type)) {
            return rows.getCount();
        }
    }

    /** Asserts that the intent shares these files, in this order, through the app's FileProvider. */
    static void assertSharedFiles(Intent share, File... files) throws IOException {
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(files.length, uris.size());
        for (int i = 0; i < files.length; i++) {
            assertEquals("com.ixlevik.torchplus.provider", uris.get(i).getAuthority());
            try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uris.get(i))) {
                assertArrayEquals(Files.readAllBytes(files[i].toPath()), in.readAllBytes());
            }
        }
    }

    /** Waits, bounded, until an image loader has put a picture other than before into the view, and returns it. */
    static Drawable awaitPicture(ImageView view, Drawable before) throws InterruptedException {
        for (int i = 0; i < 100 && (view.getDrawable() == null || view.getDrawable() == before); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return view.getDrawable();
    }

    /** Measures and lays the view out again at its size, as a frame the system draws would. */
    static void layoutPass(View view) {
        view.forceLayout();
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    /** Registers the file with MediaStore under the kind's URI, as the camera or a download would. */
    static void registerMedia(Uri kind, File file, String mimeType, long modified) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, file.getName());
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, modified);
        RuntimeEnvironment.getApplication().getContentResolver().insert(kind, values);
    }

    /**
     * The device's MediaStore as the image and video screens read it: a table for each kind (the URI's "images" or
     * "video" segment) that rows are inserted into; of two rows modified at the same time the later one is newer.
     */
    public static class MediaStoreProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            for (String table : new String[]{"images", "video"}) {
                db.execSQL("CREATE TABLE " + table + "(_id INTEGER PRIMARY KEY, title TEXT, _data TEXT, mime_type TEXT,"
                        + " _size INTEGER, date_modified INTEGER)");
            }
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return db.query(uri.getPathSegments().get(1), projection, selection, args, null, null,
                    sortOrder == null ? null : sortOrder + ", _id DESC");
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return Uri.withAppendedPath(uri, String.valueOf(db.insert(uri.getPathSegments().get(1), null, values)));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /**
     * The system's storage documents provider over the SD card, for what DocumentFile asks of it: a document or a
     * folder's children (a document's id is its path), and deleteDocument.
     */
    public static class SdCardDocuments extends ContentProvider {

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            File document = new File(DocumentsContract.getDocumentId(uri));
            File[] files = "children".equals(uri.getLastPathSegment()) ? document.listFiles() : new File[]{document};
            MatrixCursor cursor = new MatrixCursor(projection);
            for (File file : files) {
                cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, file.getPath())
                        .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                        .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "image/jpeg")
                        .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_DELETE);
            }
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            assertEquals("android:deleteDocument", method);
            Uri document = extras.getParcelable("uri");
            assertTrue(new File(DocumentsContract.getDocumentId(document)).delete());
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
