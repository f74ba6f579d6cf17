/*
 * String constants for the database: the role codes, and the StudentInfo table and column names
 * that the DAO uses to build WHERE clauses and to read columns from cursors.
 */
package com.mirodor.classmate.yunlive.db;

/**
 * Define the constants of database
 */
public class DBConstants {

    /**
     * Role
     */
    public static final class Role {
        public static final String ROLE_TEACHER = "1";
        public static final String ROLE_STUDENT = "0";
    }

    /**
     * Student Info
     */
    public static final class StudentInfoColumns {
        public static final String STUDENT_ID = "studentId";
        public static final String NAME = "name";
        public static final String GENDER = "gender";
        public static final String SCHOOL_ID = "schoolId";
        public static final String TABLE_NAME = "StudentInfo";
    }
}
