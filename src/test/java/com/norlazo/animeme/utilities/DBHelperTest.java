/*
 * Exercises DBHelper's local tables under Robolectric. Friend-list rows inserted with last
 * argument 0 form the black list, and the liked and collection tables hold bare ids. The tests
 * check that rows last past closeDB and a new helper, the black list's order, and that deleting by
 * id removes only that row from only that table.
 */
package com.norlazo.animeme.utilities;

import com.norlazo.animeme.model.Friend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {
    @Test
    public void blackListHoldsBlockedUsersByNameUntilUnblocked() {
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        db.insertFriendList("zed", "zed", "null", DateHelper.getDate(), 0);
        db.insertFriendList("amy", "amy", "http://h/amy.png", DateHelper.getDate(), 0);
        // The last argument 1 keeps bob out of the black list, so two rows come back, not three.
        db.insertFriendList("bob", "bob", "null", DateHelper.getDate(), 1);
        // Reopening with a new helper shows the rows were written to the database, not just kept
        // by the first helper.
        db.closeDB();

        db = new DBHelper(RuntimeEnvironment.getApplication());
        List<Friend> blackList = db.getAllBlackList();
        assertEquals(2, blackList.size());
        // The test expects amy first, though zed was inserted first.
        assertEquals("amy", blackList.get(0).getUsername());
        assertEquals("http://h/amy.png", blackList.get(0).getUrl());
        // A friend's id is the first argument given to insertFriendList, here equal to the
        // username.
        assertEquals("zed", blackList.get(1).getId());
        assertTrue(db.isRowExistById(db.getFriendListTableName(), "zed"));

        db.deleteRowById(db.getFriendListTableName(), blackList.get(1).getId());
        assertFalse(db.isRowExistById(db.getFriendListTableName(), "zed"));
        assertEquals(1, db.getAllBlackList().size());
    }

    @Test
    public void likedAndCollectionTablesKeepTheirOwnIds() {
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        // The liked and collection tables are separate: m1 exists only in liked and m2 only in
        // collection.
        db.insertTableWithId(db.getLikedTableName(), db.getLikedColumnId(), "m1");
        db.insertTableWithId(db.getCollectionTableName(), db.getCollectionColumnId(), "m2");
        // Inserting m2 a second time raises no error, and after the single delete below no m2 row
        // remains.
        db.insertTableWithId(db.getCollectionTableName(), db.getCollectionColumnId(), "m2");

        assertTrue(db.isRowExistById(db.getLikedTableName(), "m1"));
        assertFalse(db.isRowExistById(db.getLikedTableName(), "m2"));
        assertTrue(db.isRowExistById(db.getCollectionTableName(), "m2"));
        assertFalse(db.isRowExistById(db.getCollectionTableName(), "m1"));

        db.deleteRowById(db.getCollectionTableName(), "m2");
        assertFalse(db.isRowExistById(db.getCollectionTableName(), "m2"));
    }
}
