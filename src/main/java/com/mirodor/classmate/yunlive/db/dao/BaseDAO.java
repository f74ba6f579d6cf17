/*
 * Shared base for table-bound DAOs. Each instance pairs one SQLiteDatabase with one table name,
 * and its insert, delete, update and query methods pass straight through to SQLiteDatabase for
 * that table. Subclasses build WHERE clauses with getSelection and pass the values as separate
 * bind arguments.
 */
package com.mirodor.classmate.yunlive.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.mirodor.classmate.yunlive.db.DBHelper;

/**
 * Base of DAO
 */
public abstract class BaseDAO {
    private SQLiteDatabase db;
    private String tableName;

    public BaseDAO(Context context, String tableName) {
        db = DBHelper.getInstance(context).getReadableDatabase();
        this.tableName = tableName;
    }

    /**
     * Throws SQLiteException on a null database, so the error appears at construction rather than
     * at the first insert or query.
     */
    public BaseDAO(SQLiteDatabase db, String tableName) {
        if (db == null) {
            throw new SQLiteException("Failed to init BaseDAO for the reason that db is null");
        }

        this.db = db;
        this.tableName = tableName;
    }

    public long insert(ContentValues contentValues) {
        return db.insert(tableName, null, contentValues);
    }

    public int delete(String whereClause, String[] whereArgs) {
        return db.delete(tableName, whereClause, whereArgs);
    }

    public int update(ContentValues values, String whereClause, String[]whereArgs) {
        return db.update(tableName, values, whereClause, whereArgs);
    }
    
    /**
     * Selects every column with no grouping. A null selection returns all rows of the table.
     */
    public Cursor query(String selection, String[] selectionArgs, String orderBy) {
        return db.query(tableName, null, selection, selectionArgs, null, null, orderBy);
    }
    
    /**
     * Get a selection String like "columnName = ?" according to the passed column
     * names
     *
     */
    public static String getSelection(String[] columnNames) {
        // A null or empty array yields null, which SQLiteDatabase treats as having no WHERE
        // clause, so every row matches.
        if (columnNames == null || columnNames.length == 0) {
            return null;
        }

        String selection = "";

        // Names are joined with " = ? and ". For example, {"studentId", "name"} gives "studentId =
        // ? and name = ?", which needs two bind arguments in that same order.
        for (int i = 0; i < columnNames.length - 1; i++) {
            selection += columnNames[i] + " = ? and ";
        }
        selection += columnNames[columnNames.length - 1] + " = ?";

        return selection;
    }
}
