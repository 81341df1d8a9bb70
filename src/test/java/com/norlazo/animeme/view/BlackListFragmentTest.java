/*
 * Runs the black list end to end against the replacement server. It logs a new user in, opens
 * MyAccountFragment in SingleActivity and blocks two users straight in the local database. Then it
 * follows the black-list button to a second SingleActivity, checks that both users are listed, and
 * unblocks one through its item dialog.
 */
package com.norlazo.animeme.view;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norlazo.animeme.R;
import com.norlazo.animeme.model.ObjectHolder;
import com.norlazo.animeme.utilities.DBHelper;
import com.norlazo.animeme.utilities.DateHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static com.norlazo.animeme.AppTestSupport.loginNewUser;
import static com.norlazo.animeme.AppTestSupport.openScreen;
import static com.norlazo.animeme.AppTestSupport.startApp;
import static com.norlazo.animeme.view.MemeListFragmentTest.confirm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BlackListFragmentTest {
    @Test
    public void myAccountsBlacklistListsBlockedUsersAndUnblocks() throws Exception {
        startApp();
        loginNewUser("BlackLister");
        SingleActivity account = openScreen("Profile", "MyAccountFragment", "", "");
        // blocked as a user's page blocks them
        DBHelper db = new DBHelper(account);
        db.insertFriendList("Zed", "Zed", "null", DateHelper.getDate(), 0);
        db.insertFriendList("Amy", "Amy", "null", DateHelper.getDate(), 0);

        // The button puts BlackListFragment first in the shared setup list and starts an activity;
        // the captured intent is then used to build that activity, since Robolectric does not
        // start it.
        account.findViewById(R.id.my_account_blacklist_button).performClick();
        Intent next = shadowOf(account).getNextStartedActivity();
        assertEquals("BlackListFragment", ObjectHolder.getInstance().getSetupFragmentDataList().get(0).getFragmentName());
        SingleActivity blacklist = Robolectric.buildActivity(SingleActivity.class, next).setup().get();
        RecyclerView users = blacklist.findViewById(R.id.user_list_recycler_view);
        // Lets the list's posted work run before the adapter count and the children are read.
        ShadowLooper.idleMainLooper();
        assertEquals(2, users.getAdapter().getItemCount());
        // Amy is listed first though Zed was inserted first, the same order DBHelperTest expects
        // of the black list.
        assertEquals("Amy", ((TextView) users.getChildAt(0).findViewById(R.id.user_list_view_username)).getText().toString());

        // Child 1 is Zed; the dialog's first item and the confirm helper shared with
        // MemeListFragmentTest must both be answered before the toast appears.
        users.getChildAt(1).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        confirm();
        ShadowLooper.idleMainLooper();
        assertEquals("Zed has been unblocked", ShadowToast.getTextOfLatestToast());
        assertEquals(1, users.getAdapter().getItemCount());
        // Unblocking deletes the friend-list row by the id Zed was inserted with.
        assertFalse(db.isRowExistById(db.getFriendListTableName(), "Zed"));
    }
}
