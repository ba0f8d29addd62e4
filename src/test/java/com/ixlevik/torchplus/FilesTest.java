/*
 * Robolectric tests that drive the file picker and the hidden files screens on real files in
 * Robolectric's external storage and a temporary SD card folder. setUp runs AsyncTask work inline,
 * starts Picasso's provider for thumbnails and creates the vault folder. Each test writes files,
 * inserts rows through TorchPlusDbHelper, sets the storage-root preferences it needs, then taps
 * items, menus and dialog buttons. Results are checked on disk, in the rows listed by the rows
 * helper as "old path -> vault path", in the list's file names, and in the toasts, dialogs and
 * intents the screens produce.
 */
package com.ixlevik.torchplus;

import static com.ixlevik.torchplus.TestHelpers.assertSharedFiles;
import static com.ixlevik.torchplus.TestHelpers.clickPositive;
import static com.ixlevik.torchplus.TestHelpers.idle;
import static com.ixlevik.torchplus.TestHelpers.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevik.torchplus.backup.BackupToCloudService;
import com.ixlevik.torchplus.plus.files.Activity_File_Hidden;
import com.ixlevik.torchplus.plus.files.Activity_File_Picker;
import com.ixlevik.torchplus.utils.AppUtils;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The file picker and hidden files, run on files written to external storage. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    /**
     * The application, for preferences, the database helper and started services.
     */
    private Application app;
    /**
     * Robolectric's external storage root, holding the vault and the folders browsed.
     */
    private File root;
    private File vault;
    // A card volume, "/tmp/junit..." like "/storage/1234-ABCD": two segments, shorter than internal storage's root.
    @Rule
    public TemporaryFolder sdCard = new TemporaryFolder(new File("/tmp"));

    /**
     * Runs before each test; the vault folder is new each time.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The tasks' background work runs at once; their results are delivered when the main looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Robolectric starts manifest providers only on request; the app starts Picasso's at launch.
        Robolectric.setupContentProvider(PicassoProvider.class);
        root = Environment.getExternalStorageDirectory();
        // The vault folder as the vault home creates it.
        vault = new File(root, ".torchplus/.torchplus_DoNotDelete/.file");
        // mkdirs returning true proves the vault starts empty.
        assertTrue(vault.mkdirs());
    }

    @Test
    public void pickerFromHiddenFolderBrowsesAndHidesAFile() throws IOException {
        // The pro flag is set before any screen opens.
        AppUtils.putBooleanPref(app, "pref_pro_app_purchased", true);
        // The vault home has run on a device with no SD card: the internal root is set, the SD card's never is.
        AppUtils.putStringPref(app, "pref_int_storage_name", root.getAbsolutePath());
        // Docs holds a folder, two files and a dot-file.
        File docs = new File(root, "Docs");
        assertTrue(new File(docs, "zeta").mkdirs());
        File b = write(new File(docs, "b.txt"), "bee");
        write(new File(docs, "A.pdf"), "pdf");
        write(new File(docs, ".secret"), "x");

        // The hidden list for folder "My Files"; its add button must start the picker.
        Activity_File_Hidden hidden = Robolectric.buildActivity(Activity_File_Hidden.class,
                new Intent().putExtra("FOLDER_NAME", "My Files")).setup().get();
        hidden.findViewById(R.id.fab).performClick();
        Intent pick = shadowOf(hidden).getNextStartedActivity();
        assertEquals(Activity_File_Picker.class.getName(), pick.getComponent().getClassName());

        // Built from the started intent, so the picker gets the extras the hidden screen passed.
        Activity_File_Picker picker = Robolectric.buildActivity(Activity_File_Picker.class, pick).setup().get();
        ListView list = picker.findViewById(R.id.listView1);
        // At the root only Docs is listed; the vault under ".torchplus" is not.
        assertEquals(Arrays.asList("Docs"), names(list));
        // Tapping a folder opens it and sets the title to its name.
        shadowOf(list).performItemClick(0);
        assertEquals("Docs", picker.getTitle().toString());
        // Folder first, then A.pdf before b.txt; .secret is left out.
        assertEquals(Arrays.asList("zeta", "A.pdf", "b.txt"), names(list));

        // Tapping a file, row 2 here, opens its options dialog titled with the name.
        shadowOf(list).performItemClick(2);
        Dialog options = ShadowDialog.getLatestDialog();
        assertEquals("b.txt", ((TextView) options.findViewById(R.id.textViewTitle)).getText().toString());
        // Hide, then confirm.
        options.findViewById(R.id.layHide).performClick();
        clickPositive();

        File inVault = new File(vault, "b.txt");
        assertFalse(b.exists());
        assertTrue(inVault.exists());
        // One row in "My Files" of type Files, from b.txt's old path to its path in the vault.
        assertEquals(Arrays.asList(b.getAbsolutePath() + " -> " + inVault.getAbsolutePath()), rows("My Files", "Files"));
        // The hidden file leaves the list.
        assertEquals(Arrays.asList("zeta", "A.pdf"), names(list));
        // Hiding also starts the backup service.
        Intent backup = shadowOf(app).getNextStartedService();
        assertEquals(BackupToCloudService.class.getName(), backup.getComponent().getClassName());

        // The first back goes up from Docs to the root; the second, at the start folder, finishes
        // the picker.
        picker.onBackPressed();
        assertEquals(Arrays.asList("Docs"), names(list));
        assertFalse(picker.isFinishing());
        picker.onBackPressed();
        assertTrue(picker.isFinishing());
    }

    @Test
    public void hiddenFilesListAndUnhideBackToOriginalPath() throws IOException {
        // Three rows, but only song.txt is both in "My Files" and of type Files; the others differ
        // in folder or in type.
        File original = new File(root, "Music/song.txt");
        File inVault = write(new File(vault, "song.txt"), "la");
        TorchPlusDbHelper db = new TorchPlusDbHelper(app);
        db.insertHiddenFile(original.getAbsolutePath(), inVault.getAbsolutePath(), "My Files", "Files", 0);
        db.insertHiddenFile("/x/other.txt", vault + "/other.txt", "Other", "Files", 0);
        db.insertHiddenFile("/x/pic.jpg", vault + "/pic", "My Files", "Images", 0);

        Activity_File_Hidden hidden = Robolectric.buildActivity(Activity_File_Hidden.class,
                new Intent().putExtra("FOLDER_NAME", "My Files")).setup().get();
        ListView list = hidden.findViewById(R.id.listView1);
        // The title is the folder name from the intent.
        assertEquals("My Files", hidden.getTitle().toString());
        assertEquals(1, list.getAdapter().getCount());
        // With a file listed, the empty-folder layout is hidden.
        assertEquals(View.GONE, hidden.findViewById(R.id.layNoPhoto).getVisibility());
        assertEquals(0, shadowOf(list).findIndexOfItemContainingText("song.txt"));

        shadowOf(list).performItemClick(0);
        Dialog options = ShadowDialog.getLatestDialog();
        // For an already hidden file the option reads "Unhide".
        assertEquals("Unhide", ((TextView) options.findViewById(R.id.textViewHide)).getText().toString());
        options.findViewById(R.id.layHide).performClick();
        clickPositive();

        // The file is moved back to its original path, which did not exist before.
        assertTrue(original.exists());
        assertFalse(inVault.exists());
        // Its row is deleted.
        assertEquals(new ArrayList<String>(), rows("My Files", "Files"));
        assertEquals(0, list.getAdapter().getCount());
        // The list is empty, so the empty layout shows, and the screen stays open.
        assertEquals(View.VISIBLE, hidden.findViewById(R.id.layNoPhoto).getVisibility());
        assertFalse(hidden.isFinishing());
    }

    // Selection mode of the picker: long press, taps, select all, share, delete, back; Hide with nothing selected.
    @Test
    public void pickerSelectionSharesDeletesAndLeavesSelection() throws IOException {
        // Docs holds folder "sub" and files a.txt and c.png, listed in that order.
        File docs = new File(root, "Docs");
        assertTrue(new File(docs, "sub").mkdirs());
        File a = write(new File(docs, "a.txt"), "a");
        File c = write(new File(docs, "c.png"), "c");
        Activity_File_Picker picker = Robolectric.buildActivity(Activity_File_Picker.class,
                new Intent().putExtra("FOLDER_NAME", "My Files").putExtra("file_path", docs.getAbsolutePath())).setup().get();
        ListView list = picker.findViewById(R.id.listView1);
        View bottom = picker.findViewById(R.id.layBottomMenu);
        TextView count = picker.findViewById(R.id.textViewSelectImages);
        // Files keep the tinted type icon; an image gets its thumbnail, untinted.
        assertNotNull(cover(list, 1).getColorFilter());
        // Row 1 is a.txt, with the tinted type icon; row 2 is c.png, shown as its thumbnail.
        assertNull(cover(list, 2).getColorFilter());

        // Hide with nothing selected only shows a toast.
        picker.findViewById(R.id.layHide).performClick();
        assertEquals("No files selected", ShadowToast.getTextOfLatestToast());

        // A long press on a folder does nothing; on a file it starts selection and consumes the press.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0));
        // The long press on the folder returned true but opened no selection bar.
        assertEquals(View.GONE, bottom.getVisibility());
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1));
        assertEquals(View.VISIBLE, bottom.getVisibility());
        // The count is over all three rows, the folder included, though only the two files can be
        // selected.
        assertEquals("Select files (1/3)", count.getText().toString());
        shadowOf(list).performItemClick(2);
        // In selection mode, tapping a file toggles it; tapping the folder leaves the count
        // unchanged.
        assertEquals("Select files (2/3)", count.getText().toString());
        shadowOf(list).performItemClick(0);
        assertEquals("Select files (2/3)", count.getText().toString());
        // Select all takes the files only: both are selected, so it clears them, and then selects them again.
        picker.findViewById(R.id.imageViewSelectAll).performClick();
        // Both files were selected, so select all clears them; a second tap selects both again.
        assertEquals("Select files (0/3)", count.getText().toString());
        picker.findViewById(R.id.imageViewSelectAll).performClick();
        assertEquals("Select files (2/3)", count.getText().toString());

        picker.findViewById(R.id.layShare).performClick();
        // Shares exactly the two selected files.
        assertSharedFiles(shadowOf(picker).getNextStartedActivity(), a, c);

        // Delete, then confirm: both files go and only "sub" is left.
        picker.findViewById(R.id.layDelete).performClick();
        clickPositive();
        assertFalse(a.exists());
        assertFalse(c.exists());
        assertEquals(Arrays.asList("sub"), names(list));
        // Leaving the selection hides the bottom bar but keeps the picker open.
        assertEquals(View.GONE, bottom.getVisibility());
        assertFalse(picker.isFinishing());
    }

    // Open from the single-file dialogs of both screens: a FileProvider URI, and a toast when no app opens it.
    @Test
    public void openSendsAFileProviderUriOrToastsWhenNothingOpensIt() throws IOException {
        // a.pdf is the only row, so the tap at row 0 opens its options.
        File docs = new File(root, "Docs");
        write(new File(docs, "a.pdf"), "pdf");
        Activity_File_Picker picker = Robolectric.buildActivity(Activity_File_Picker.class,
                new Intent().putExtra("file_path", docs.getAbsolutePath())).setup().get();
        ListView list = picker.findViewById(R.id.listView1);
        shadowOf(list).performItemClick(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.layOpen).performClick();
        Intent view = shadowOf(picker).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // FileProvider keeps its paths per authority for the whole JVM, so only the end of the path is fixed here
        assertEquals("com.ixlevik.torchplus.provider", view.getData().getAuthority());
        // The URI ends with the file's path under external storage and grants read access.
        assertTrue(view.getData().getPath().endsWith("/Docs/a.pdf"));
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        File inVault = write(new File(vault, "b.doc"), "doc");
        // One hidden .doc file in "My Files".
        new TorchPlusDbHelper(app).insertHiddenFile(root + "/b.doc", inVault.getAbsolutePath(), "My Files", "Files", 0);
        Activity_File_Hidden hidden = Robolectric.buildActivity(Activity_File_Hidden.class,
                new Intent().putExtra("FOLDER_NAME", "My Files")).setup().get();
        // From here, Robolectric refuses to start an intent that no registered activity handles.
        shadowOf(app).checkActivities(true);
        shadowOf((ListView) hidden.findViewById(R.id.listView1)).performItemClick(0);
        Dialog options = ShadowDialog.getLatestDialog();
        options.findViewById(R.id.layOpen).performClick();
        // No activity opens the file, so the screen shows the toast and starts nothing.
        assertEquals("Unknown file type", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(hidden).getNextStartedActivity());
        // The options dialog closes either way.
        assertFalse(options.isShowing());
    }

    // The hidden list: thumbnails or type icons, edit menu, select all, share the paths, bulk delete of files and rows.
    @Test
    public void hiddenSelectionSharesAndDeletesFilesWithTheirRows() throws IOException {
        // Three vault files of type Files: an image, a video and an audio file.
        TorchPlusDbHelper db = new TorchPlusDbHelper(app);
        File one = write(new File(vault, "one.png"), "1");
        File two = write(new File(vault, "two.mp4"), "2");
        File three = write(new File(vault, "three.mp3"), "3");
        for (File f : Arrays.asList(one, two, three)) {
            db.insertHiddenFile(root + "/" + f.getName(), f.getAbsolutePath(), "My Files", "Files", 0);
        }
        Activity_File_Hidden hidden = Robolectric.buildActivity(Activity_File_Hidden.class,
                new Intent().putExtra("FOLDER_NAME", "My Files")).setup().get();
        ListView list = hidden.findViewById(R.id.listView1);
        TextView count = hidden.findViewById(R.id.textViewSelectImages);
        // The list shows them in reverse of insertion order here: row 0 is three.mp3, with the
        // tinted audio icon; the image and the video get untinted thumbnails.
        assertEquals(R.drawable.ic_file_audio, shadowOf(cover(list, 0).getDrawable()).getCreatedFromResId());
        assertNotNull(cover(list, 0).getColorFilter());
        assertNull(cover(list, 1).getColorFilter());
        assertNull(cover(list, 2).getColorFilter());

        // Hide with nothing selected shows a toast.
        hidden.findViewById(R.id.layHide).performClick();
        assertEquals("No files selected", ShadowToast.getTextOfLatestToast());

        // The edit menu opens selection mode with nothing selected.
        shadowOf(hidden).clickMenuItem(R.id.action_edit);
        assertEquals(View.VISIBLE, hidden.findViewById(R.id.layBottomMenu).getVisibility());
        assertEquals("Select files (0/3)", count.getText().toString());
        shadowOf(list).performItemClick(0);
        assertEquals("Select files (1/3)", count.getText().toString());
        // Back leaves selection mode and hides the bottom bar.
        hidden.onBackPressed();
        assertEquals(View.GONE, hidden.findViewById(R.id.layBottomMenu).getVisibility());
        // A long press starts selection anew with that row alone: the earlier choice is cleared,
        // so the count reads 1.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1));
        assertEquals("Select files (1/3)", count.getText().toString());
        hidden.findViewById(R.id.imageViewSelectAll).performClick();
        assertEquals("Select files (3/3)", count.getText().toString());

        hidden.findViewById(R.id.layShare).performClick();
        // Shared in list order: three, two, one.
        assertSharedFiles(shadowOf(hidden).getNextStartedActivity(), three, two, one);

        // Deleting after confirmation removes the vault files and their rows.
        hidden.findViewById(R.id.layDelete).performClick();
        clickPositive();
        assertFalse(one.exists());
        assertFalse(three.exists());
        assertEquals(new ArrayList<String>(), rows("My Files", "Files"));
        assertEquals(View.VISIBLE, hidden.findViewById(R.id.layNoPhoto).getVisibility());
        // The bottom bar closes and, with the list now empty, the screen stays open.
        assertEquals(View.GONE, hidden.findViewById(R.id.layBottomMenu).getVisibility());
        assertFalse(hidden.isFinishing());
    }

    // Unhide from the bottom menu: one file back to internal storage, one to the SD card path; selection is left.
    @Test
    public void bulkUnhideReturnsFilesToInternalAndSdCardPaths() throws IOException {
        // The SD card root preference points at a folder in the cache directory, next to the
        // internal root.
        File sdCard = new File(app.getCacheDir(), "sdcard");
        AppUtils.putStringPref(app, "pref_int_storage_name", root.getAbsolutePath());
        AppUtils.putStringPref(app, "pref_ext_storage_name", sdCard.getAbsolutePath());
        File internal = new File(root, "Download/a.txt");
        File external = new File(sdCard, "Docs/b.txt");
        File hiddenA = write(new File(vault, "a.txt"), "a");
        File hiddenB = write(new File(vault, "b.txt"), "b");
        TorchPlusDbHelper db = new TorchPlusDbHelper(app);
        // One original lies under the internal root, the other under the SD card root.
        db.insertHiddenFile(internal.getAbsolutePath(), hiddenA.getAbsolutePath(), "My Files", "Files", 0);
        db.insertHiddenFile(external.getAbsolutePath(), hiddenB.getAbsolutePath(), "My Files", "Files", 0);
        Activity_File_Hidden hidden = Robolectric.buildActivity(Activity_File_Hidden.class,
                new Intent().putExtra("FOLDER_NAME", "My Files")).setup().get();

        // Select all, then Hide, which unhides in this screen; idle delivers the task result.
        shadowOf(hidden).clickMenuItem(R.id.action_edit);
        hidden.findViewById(R.id.imageViewSelectAll).performClick();
        hidden.findViewById(R.id.layHide).performClick();
        idle();

        // Each file is back at its own original path, under whichever root it came from.
        assertTrue(internal.exists());
        assertTrue(external.exists());
        assertFalse(hiddenA.exists());
        assertFalse(hiddenB.exists());
        // Both rows are deleted and selection mode is closed.
        assertEquals(new ArrayList<String>(), rows("My Files", "Files"));
        assertEquals(View.GONE, hidden.findViewById(R.id.layBottomMenu).getVisibility());
        assertFalse(hidden.isFinishing());
    }

    // On an SD card whose root is shorter than internal storage's, hiding where the card's vault cannot be written:
    // the card is listed, and neither the failed move nor the tree access granted afterwards deletes the original.
    @Test
    public void sdCardHideThatCannotWriteKeepsTheOriginal() throws IOException {
        // The card root comes from the TemporaryFolder under /tmp, with an Android folder created
        // in it.
        File sd = sdCard.getRoot();
        assertTrue(new File(sd, "Android").mkdirs());
        File a = write(new File(sd, "Docs/a.txt"), "a");
        // A tree URI for the card root, served by TestHelpers.SdCardDocuments under its authority.
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", sd.getPath());
        Robolectric.setupContentProvider(TestHelpers.SdCardDocuments.class, tree.getAuthority());
        AppUtils.putStringPref(app, "pref_int_storage_name", root.getAbsolutePath());
        AppUtils.putStringPref(app, "pref_ext_storage_name", sd.getAbsolutePath());
        // The vault path on the card lies under Android/data; its folders are not created.
        AppUtils.putStringPref(app, "pref_ext_storage_path", sd + "/Android/data/com.ixlevik.torchplus/files/.torchplus_DoNotDelete/.file");
        AppUtils.putStringPref(app, "pref_ext_uri_tree", tree.toString());

        Activity_File_Picker picker = Robolectric.buildActivity(Activity_File_Picker.class,
                new Intent().putExtra("FOLDER_NAME", "My Files").putExtra("file_path", sd.getAbsolutePath())).setup().get();
        ListView list = picker.findViewById(R.id.listView1);
        assertFalse(picker.isFinishing());
        // The card root lists its two folders, Android and Docs.
        assertEquals(Arrays.asList("Android", "Docs"), names(list));
        // Opens Docs, then a.txt, hides and confirms; the hide fails and a.txt is still there.
        shadowOf(list).performItemClick(1);
        shadowOf(list).performItemClick(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.layHide).performClick();
        clickPositive();
        assertTrue(a.exists());

        // The dialog shown after the failure has a button that asks for tree access.
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        Intent ask = shadowOf(picker).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, ask.getAction());
        // Granting the tree still leaves the original in place and adds no row.
        shadowOf(picker).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(tree));
        assertTrue(a.exists());
        assertEquals(new ArrayList<String>(), rows("My Files", "Files"));
    }

    /**
     * Lists the rows of one folder and type as "old path -> vault path"; the cursor is closed
     * after reading.
     */
    private List<String> rows(String folder, String type) {
        List<String> out = new ArrayList<>();
        try (Cursor cur = new TorchPlusDbHelper(app).queryHiddenFilesByTypeAndFolder(folder, type)) {
            while (cur.moveToNext()) {
                out.add(cur.getString(cur.getColumnIndexOrThrow("HiddenFilesOldName")) + " -> "
                        + cur.getString(cur.getColumnIndexOrThrow("HiddenFilesNewName")));
            }
        }
        return out;
    }

    /**
     * getChildAt counts laid-out children from the first visible one, so position equals the row
     * only while the list starts at the top, as with these short lists.
     */
    private static ImageView cover(ListView list, int position) {
        return list.getChildAt(position).findViewById(R.id.imageViewCoverImage);
    }

    /**
     * The adapter's items are File objects; their names give the listing order.
     */
    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(((File) list.getAdapter().getItem(i)).getName());
        return out;
    }
}
