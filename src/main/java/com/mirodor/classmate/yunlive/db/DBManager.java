/*
 * Opens a writable database through a DBHelper built with the given student id. All student-info
 * reads and writes then go through one StudentInfoDAO that shares that single connection.
 */
package com.mirodor.classmate.yunlive.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.mirodor.classmate.yunlive.db.dao.StudentInfoDAO;
import com.mirodor.classmate.yunlive.db.vo.StudentInfoVO;

import java.util.List;

public class DBManager {
    private SQLiteDatabase db;
    private StudentInfoDAO mStudentInfoDAO;

    public DBManager(Context context, String studentId) {
        initData(context, studentId);
    }

    private void initData(Context context, String studentId) {
        DBHelper helper = new DBHelper(context, studentId);
        // The database is opened in the constructor, so each DBManager owns its connection from
        // creation onward.
        db = helper.getWritableDatabase();
        mStudentInfoDAO = new StudentInfoDAO(db);
    }

    public List<StudentInfoVO> getStudentList() {
        return mStudentInfoDAO.getVOList();
    }

    public StudentInfoVO getStudentInfoVO(String StudentId) {
        return mStudentInfoDAO.getVO(StudentId);
    }

    public void insertStudentInfo(String StudentId, StudentInfoVO studentInfo) {
        // Every existing row is cleared before the insert, so after a successful call the table
        // holds only this student's record.
        mStudentInfoDAO.deleteAllStudentInfo();
        mStudentInfoDAO.insert(studentInfo.getContentValues());
    }

    public int deleteStudentInfo(String StudentId) {
        return mStudentInfoDAO.deleteStudentInfo(StudentId);
    }
}
