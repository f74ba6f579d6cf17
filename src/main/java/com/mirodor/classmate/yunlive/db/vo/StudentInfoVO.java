/*
 * Mutable holder for one row of the student-info table, with every field a string that stays null
 * until set. getContentValues keys each field by the DBConstants column names that
 * DBHelper.onCreate uses. The result can therefore be passed straight to an insert or update on
 * that table.
 */
package com.mirodor.classmate.yunlive.db.vo;

import android.content.ContentValues;

import com.mirodor.classmate.yunlive.db.DBConstants;

/**
 * Student Info Value Object
 */
public class StudentInfoVO {
    private String studentId;
    private String name;
    private String gender;
    private String schoolId;

    public String getStudentId() {
        return studentId;
    }

    public void setStudentId(String studentId) {
        this.studentId = studentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getSchoolId() {
        return schoolId;
    }

    public void setSchoolId(String schoolId) {
        this.schoolId = schoolId;
    }

    /**
     * Builds a new ContentValues on each call. A field that was never set is put as null and
     * stored as SQL NULL.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put(DBConstants.StudentInfoColumns.STUDENT_ID, studentId);
        values.put(DBConstants.StudentInfoColumns.NAME, name);
        values.put(DBConstants.StudentInfoColumns.GENDER, gender);
        values.put(DBConstants.StudentInfoColumns.SCHOOL_ID, schoolId);
        return values;
    }
}
