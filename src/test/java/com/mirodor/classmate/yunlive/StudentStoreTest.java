/*
 * Checks the local student store. A DBManager is opened for one student id, and a row is written,
 * read back, replaced and deleted. The test shows that each database keeps at most one student row
 * and that another student id gets a separate, empty database.
 */
package com.mirodor.classmate.yunlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mirodor.classmate.yunlive.db.DBManager;
import com.mirodor.classmate.yunlive.db.vo.StudentInfoVO;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The student info store. */
@RunWith(RobolectricTestRunner.class)
public class StudentStoreTest {

    private static StudentInfoVO student(String id, String name) {
        StudentInfoVO vo = new StudentInfoVO();
        vo.setStudentId(id);
        vo.setName(name);
        vo.setGender("f");
        vo.setSchoolId("1");
        return vo;
    }

    @Test
    public void keepsOneStudentPerDatabaseAndOneDatabasePerStudent() {
        // The store is opened for student "12". Its database is separate from one opened for any
        // other id.
        DBManager db = new DBManager(RuntimeEnvironment.getApplication(), "12");
        db.insertStudentInfo("12", student("12", "Li Lei"));
        StudentInfoVO read = db.getStudentInfoVO("12");
        assertEquals("Li Lei", read.getName());
        assertEquals("f", read.getGender());
        assertEquals("1", read.getSchoolId());

        // Inserting student 13 into the same store replaces student 12 instead of adding a row, so
        // the list holds one entry, id 13.
        db.insertStudentInfo("13", student("13", "Han Meimei"));
        List<StudentInfoVO> list = db.getStudentList();
        assertEquals(1, list.size());
        assertEquals("13", list.get(0).getStudentId());

        // A store opened for "14" sees none of the rows above.
        assertTrue(new DBManager(RuntimeEnvironment.getApplication(), "14").getStudentList().isEmpty());
        // Delete returns the number of rows removed, here 1, after which the list is empty.
        assertEquals(1, db.deleteStudentInfo("13"));
        assertTrue(db.getStudentList().isEmpty());
    }
}
