/*
 * SQLite store for the app's alerts, the user folders for images, videos and files, and the
 * records of hidden files. The helper opens the "torchplusDB" database at schema version 3: it
 * builds all five tables on first creation and migrates older versions in onUpgrade. Each query
 * opens a readable database and hands the Cursor to the caller, who must close it. Each insert,
 * update and delete opens the writable database and discards the count or row id. Hidden-file rows
 * tie each stored name to its original name, folder, type and sync flag, and are found later by
 * type, folder, id or stored name.
 */
package com.ixlevik.torchplus.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TorchPlusDbHelper extends SQLiteOpenHelper {


    public TorchPlusDbHelper(Context context) {
        super(context, "torchplusDB", null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // IF NOT EXISTS lets these statements run again safely; onUpgrade reuses the
        // FoldersTableFiles statement for the same reason.
        db.execSQL("CREATE TABLE IF NOT EXISTS AlertTable(AlertColumnID INTEGER PRIMARY KEY AUTOINCREMENT, AlertAppName VARCHAR, AlertDateTime VARCHAR, AlertImage VARCHAR)");

        db.execSQL("CREATE TABLE IF NOT EXISTS FoldersTableImages(FoldersTableImagesColumnID INTEGER PRIMARY KEY AUTOINCREMENT, FoldersTableImagesName VARCHAR, FoldersTableImagesPINID VARCHAR)");

        db.execSQL("CREATE TABLE IF NOT EXISTS FoldersTableVideos(FoldersTableVideosColumnID INTEGER PRIMARY KEY AUTOINCREMENT, FoldersTableVideosName VARCHAR, FoldersTableVideosPINID VARCHAR)");

        db.execSQL("CREATE TABLE IF NOT EXISTS FoldersTableFiles(FoldersTableFilesColumnID INTEGER PRIMARY KEY AUTOINCREMENT, FoldersTableFilesName VARCHAR, FoldersTableFilesPINID VARCHAR)");

        // The sync column has VARCHAR affinity, so the ints written by insertHiddenFile and the
        // update methods are stored as text such as '0' or '1'.
        db.execSQL("CREATE TABLE IF NOT EXISTS HiddenFilesTableName(HiddenFilesColumnID INTEGER PRIMARY KEY AUTOINCREMENT, HiddenFilesOldName VARCHAR, HiddenFilesNewName VARCHAR, HiddenFilesFolderName VARCHAR, HiddenFilesType VARCHAR, HiddenFilesIsSync VARCHAR)");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // SQLiteOpenHelper calls onUpgrade only when the stored version is lower than 3, so this
        // check passes on every call.
        if (newVersion > oldVersion) {

            // Only a version-1 database lacks the sync column. Existing rows get 0, matching what
            // new rows use for an unsynced file.
            if (oldVersion == 1) {
                db.execSQL("ALTER TABLE HiddenFilesTableName ADD COLUMN HiddenFilesIsSync VARCHAR DEFAULT 0");
            }

            // Runs for each upgrade, from 1 or 2, so both reach version 3 with the files folder
            // table present.
            db.execSQL("CREATE TABLE IF NOT EXISTS FoldersTableFiles(FoldersTableFilesColumnID INTEGER PRIMARY KEY AUTOINCREMENT, FoldersTableFilesName VARCHAR, FoldersTableFilesPINID VARCHAR)");

        }
    }

    public Cursor queryFoldersFiles() {

        SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery("select * from FoldersTableFiles", null);

    }

    public Cursor queryFoldersImages() {

        SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery("select * from FoldersTableImages", null);

    }


    public Cursor queryFoldersVideos() {

        SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery("select * from FoldersTableVideos", null);

    }

    /**
     * Runs the same query as queryHiddenFilesByType; both return all hidden-file rows whose type
     * equals the argument.
     */
    public Cursor queryHiddenFiles(String type) {

        SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery("select * from HiddenFilesTableName where HiddenFilesType = ?", new String[]{String.valueOf(type)});
    }


    public Cursor queryHiddenFilesByType(String type) {

        SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery("select * from HiddenFilesTableName where HiddenFilesType = ?", new String[]{String.valueOf(type)});
    }

    public Cursor queryHiddenFilesByTypeAndFolder(String folder_name, String type) {

        SQLiteDatabase db = this.getReadableDatabase();
        // The arguments are bound as type first, then folder, matching the placeholder order
        // rather than the parameter order. Descending id puts the most recently inserted rows
        // first.
        return db.rawQuery("select * from HiddenFilesTableName where HiddenFilesType = ? and HiddenFilesFolderName = ? ORDER BY HiddenFilesColumnID DESC", new String[]{String.valueOf(type), String.valueOf(folder_name)});
    }


    public void insertFoldersFile(String foldersTableFilesName, String foldersTableFilesPINID) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("FoldersTableFilesName", foldersTableFilesName);
        values.put("FoldersTableFilesPINID", foldersTableFilesPINID);
        db.insert("FoldersTableFiles", null, values);
    }

    public void insertFoldersImage(String foldersTableImagesName, String foldersTableImagesPINID) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("FoldersTableImagesName", foldersTableImagesName);
        values.put("FoldersTableImagesPINID", foldersTableImagesPINID);
        db.insert("FoldersTableImages", null, values);
    }


    public void insertFoldersVideo(String foldersTableVideosName, String foldersTableVideosPINID) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("FoldersTableVideosName", foldersTableVideosName);
        values.put("FoldersTableVideosPINID", foldersTableVideosPINID);
        db.insert("FoldersTableVideos", null, values);
    }


    /**
     * Folder and type are stored as given, and later lookups and renames compare them exactly, so
     * callers must reuse the same strings.
     */
    public void insertHiddenFile(String hiddenFilesOldName, String hiddenFilesNewName, String hiddenFolderName, String hiddenFilesType, int hiddenFilesIsSync) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("HiddenFilesOldName", hiddenFilesOldName);
        values.put("HiddenFilesNewName", hiddenFilesNewName);
        values.put("HiddenFilesFolderName", hiddenFolderName);
        values.put("HiddenFilesType", hiddenFilesType);
        values.put("HiddenFilesIsSync", hiddenFilesIsSync);
        db.insert("HiddenFilesTableName", null, values);
    }


    public void updateFoldersFileName(String currentId, String newFolderName) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("FoldersTableFilesName", newFolderName);

        // The id arrives as text; SQLite converts it to an integer when comparing it with the
        // INTEGER primary key, so "5" matches row 5.
        db.update("FoldersTableFiles", values, "FoldersTableFilesColumnID = ? ", new String[]{currentId});

    }

    public void updateHiddenFilesFolderName(String currentFolderName, String newFolderName, String currentFileType) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("HiddenFilesFolderName", newFolderName);

        // Only rows of the given type are moved, so a folder with the same name in another type
        // keeps its hidden files.
        db.update("HiddenFilesTableName", values, "HiddenFilesFolderName = ? AND HiddenFilesType = ?", new String[]{currentFolderName,currentFileType});

    }

    /**
     * True only when a row has exactly this name. An empty name, or any exception, gives false,
     * because the result is tested for emptiness.
     */
    public boolean existsFoldersFile(String folderName) {

        SQLiteDatabase db = this.getReadableDatabase();

        String result = "";

        try {

            Cursor cursor;
            // The name is bound as an argument, so quotes in folder names need no escaping.
            cursor = db.rawQuery("select FoldersTableFilesName from FoldersTableFiles" + " where FoldersTableFilesName=?", new String[]{folderName});

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getString(0);
                cursor.close();
            } else {
                result = "";
                cursor.close();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return !result.equals("");
    }


    /**
     * Works the same way as existsFoldersFile but checks the images folder table.
     */
    public boolean existsFoldersImage(String folderName) {

        SQLiteDatabase db = this.getReadableDatabase();

        String result = "";

        try {

            Cursor cursor;
            cursor = db.rawQuery("select FoldersTableImagesName from FoldersTableImages" + " where FoldersTableImagesName=?", new String[]{folderName});

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getString(0);
                cursor.close();
            } else {
                result = "";
                cursor.close();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return !result.equals("");
    }


    public void updateFoldersImageName(String currentId, String newFolderName) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("FoldersTableImagesName", newFolderName);

        db.update("FoldersTableImages", values, "FoldersTableImagesColumnID = ? ", new String[]{currentId});

    }

    /**
     * Works the same way as existsFoldersFile but checks the videos folder table.
     */
    public boolean existsFoldersVideo(String folderName) {

        SQLiteDatabase db = this.getReadableDatabase();

        String result = "";

        try {

            Cursor cursor;
            cursor = db.rawQuery("select FoldersTableVideosName from FoldersTableVideos" + " where FoldersTableVideosName=?", new String[]{folderName});

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getString(0);
                cursor.close();
            } else {
                result = "";
                cursor.close();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return !result.equals("");
    }


    public void updateFoldersVideoName(String currentId, String newFolderName) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("FoldersTableVideosName", newFolderName);

        db.update("FoldersTableVideos", values, "FoldersTableVideosColumnID = ? ", new String[]{currentId});

    }

    public void deleteFoldersFile(String id) {

        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("FoldersTableFiles", "FoldersTableFilesColumnID = ? ", new String[]{id});

    }

    public void deleteFoldersImage(String id) {

        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("FoldersTableImages", "FoldersTableImagesColumnID = ? ", new String[]{id});

    }

    /**
     * String.valueOf on a String returns the same text, so the id is bound unchanged.
     */
    public void updateHiddenFileSyncById(String id, int isSync) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("HiddenFilesIsSync", isSync);

        db.update("HiddenFilesTableName", values, "HiddenFilesColumnID = ? ", new String[]{String.valueOf(id)});

    }

    public void deleteFoldersVideo(String id) {

        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("FoldersTableVideos", "FoldersTableVideosColumnID = ? ", new String[]{id});

    }

    /**
     * Changes every row with this stored name, not just the first one.
     */
    public void updateHiddenFileSyncByNewName(String newName, int isSync) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("HiddenFilesIsSync", isSync);

        db.update("HiddenFilesTableName", values, "HiddenFilesNewName = ? ", new String[]{String.valueOf(newName)});

    }

    /**
     * Removes each hidden-file record whose stored name matches; the file on disk is not touched
     * here.
     */
    public void deleteHiddenFile(String newName) {

        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("HiddenFilesTableName", "HiddenFilesNewName = ? ", new String[]{newName});

    }


}
