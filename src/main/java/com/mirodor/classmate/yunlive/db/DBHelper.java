/*
 * Opens a separate SQLite file per student, because the student id is built into the file name.
 * getInstance lazily builds one shared helper from the student id that MyApplication holds at that
 * first call. onCreate makes the student-info table, with four TEXT columns named in DBConstants.
 */
package com.mirodor.classmate.yunlive.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mirodor.classmate.yunlive.common.MyApplication;

/**
 * Opens one database per student.
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final int DB_VERSION = 1;
    /**
     * Created once and never replaced, so it stays bound to the student id read when it was first
     * built.
     */
    private static DBHelper instance;

    public DBHelper(Context context, String studentId) {
        // For student id "12" the file is "yunlive_12.db", opened at schema version 1 with the
        // default cursor factory.
        super(context, "yunlive_" + studentId + ".db", null, DB_VERSION);
    }

    /**
     * The database of the student who is logged in.
     */
    public static synchronized DBHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is used so the process-wide singleton doesn't keep an
            // activity alive.
            instance = new DBHelper(context.getApplicationContext(), MyApplication.getStudentId());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + DBConstants.StudentInfoColumns.TABLE_NAME + " ("
                + DBConstants.StudentInfoColumns.STUDENT_ID + " TEXT, "
                + DBConstants.StudentInfoColumns.NAME + " TEXT, "
                + DBConstants.StudentInfoColumns.GENDER + " TEXT, "
                + DBConstants.StudentInfoColumns.SCHOOL_ID + " TEXT)");
    }

    /**
     * Runs only when DB_VERSION is raised above a file's stored version, and then changes nothing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
