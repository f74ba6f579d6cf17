/*
 * Maps rows of the StudentInfo table to StudentInfoVO objects and back, using BaseDAO's
 * table-bound helpers. Reads copy the studentId, name, gender and schoolId columns into a fresh
 * VO. Writes take their values from StudentInfoVO.getContentValues. Each single-student operation
 * matches on studentId through a "studentId = ?" clause built by getSelection.
 */
package com.mirodor.classmate.yunlive.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.mirodor.classmate.yunlive.db.DBConstants;
import com.mirodor.classmate.yunlive.db.vo.StudentInfoVO;

import java.util.ArrayList;
import java.util.List;

/**
 * Student Info Data Access Object
 */
public class StudentInfoDAO extends BaseDAO {

    private static final String TAG = StudentInfoDAO.class.getSimpleName();

    /**
     * Uses the database from DBHelper's shared instance instead of a connection passed in.
     */
    public StudentInfoDAO(Context context) {
        super(context, DBConstants.StudentInfoColumns.TABLE_NAME);
    }

    public StudentInfoDAO(SQLiteDatabase db) {
        super(db, DBConstants.StudentInfoColumns.TABLE_NAME);
    }

    /**
     * Returns an empty list, never null, when the cursor is null or has no rows. Rows come back
     * ordered by studentId.
     */
    public List<StudentInfoVO> getVOList() {
        List<StudentInfoVO> voList = new ArrayList<StudentInfoVO>();

        Cursor cursor = query(null, null,
                DBConstants.StudentInfoColumns.STUDENT_ID);
        if (cursor == null) {
            Log.d(TAG, "cursor is null");
            return voList;
        }

        StudentInfoVO vo;
        while (cursor.moveToNext()) {
            vo = new StudentInfoVO();
            vo.setStudentId(cursor.getString(cursor
                    .getColumnIndex(DBConstants.StudentInfoColumns.STUDENT_ID)));
            vo.setName(cursor.getString(cursor
                    .getColumnIndex(DBConstants.StudentInfoColumns.NAME)));
            vo.setGender(cursor.getString(cursor
                    .getColumnIndex(DBConstants.StudentInfoColumns.GENDER)));
            vo.setSchoolId(cursor.getString(cursor
                            .getColumnIndex(DBConstants.StudentInfoColumns.SCHOOL_ID)));

            voList.add(vo);
        }
        cursor.close();
        return voList;
    }

    /**
     * Every matching row is written into the same VO, so with duplicate ids the last row's values
     * win. With no match, the VO comes back with its fields unset.
     */
    public StudentInfoVO getVO(String StudentId) {
        String selection = getSelection(new String[]{
                DBConstants.StudentInfoColumns.STUDENT_ID});
        String[] selectionArgs = new String[]{StudentId};
        Cursor cursor = query(selection, selectionArgs, null);
        StudentInfoVO vo = new StudentInfoVO();

        while (cursor.moveToNext()) {
            vo.setStudentId(cursor.getString(cursor
                    .getColumnIndex(DBConstants.StudentInfoColumns.STUDENT_ID)));
            vo.setName(cursor.getString(cursor
                    .getColumnIndex(DBConstants.StudentInfoColumns.NAME)));
            vo.setGender(cursor.getString(cursor
                    .getColumnIndex(DBConstants.StudentInfoColumns.GENDER)));
            vo.setSchoolId(cursor.getString(cursor
                            .getColumnIndex(DBConstants.StudentInfoColumns.SCHOOL_ID)));
        }
        cursor.close();
        return vo;
    }

    /**
     * Writes the VO's ContentValues to rows whose studentId equals the argument. Returns how many
     * rows changed, which is 0 when none match.
     */
    public int updateStudentInfo(String StudentId, StudentInfoVO studentInfo) {
        ContentValues values = studentInfo.getContentValues();
        String whereClause = getSelection(new String[]{
                DBConstants.StudentInfoColumns.STUDENT_ID});
        String[] whereArgs = new String[]{StudentId};
        return update(values, whereClause, whereArgs);
    }

    /**
     * Passing null as the WHERE clause removes every row in the table.
     */
    public int deleteAllStudentInfo() {
        return delete(null, null);
    }

    public int deleteStudentInfo(String StudentId) {
        String selection = getSelection(new String[]{
                DBConstants.StudentInfoColumns.STUDENT_ID});
        String[] selectionArgs = new String[]{StudentId};

        return delete(selection, selectionArgs);
    }

    /**
     * Returns the new row ID, or -1 if SQLiteDatabase.insert fails.
     */
    public long insertStudentInfo(StudentInfoVO studentInfo) {
        ContentValues values = studentInfo.getContentValues();
        return insert(values);
    }
}
