/*
 * Drives the mail screens under Robolectric against the Backendless data store. Rows are seeded
 * with send, the two-tab TabActivity is opened with openMail, and rows are then read, clicked and
 * deleted through the list views and dialogs. Each test logs in two new users, and the one logged
 * in last is the viewer: its inbox holds mails it received and its Sent tab holds mails it sent.
 * Assertions check both what the lists show and the server rows, which find reads back by
 * objectId, so each delete can be seen to clear only the viewer's own display flag.
 */
package com.norlazo.animeme.view;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.norlazo.animeme.R;
import com.norlazo.animeme.model.Mail;
import com.norlazo.animeme.model.ObjectHolder;
import com.norlazo.animeme.model.SetupFragmentData;
import com.norlazo.animeme.utilities.BackendlessHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.norlazo.animeme.AppTestSupport.loginNewUser;
import static com.norlazo.animeme.AppTestSupport.startApp;
import static com.norlazo.animeme.AppTestSupport.waitUntil;
import static com.norlazo.animeme.view.MemeListFragmentTest.confirm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MailTest {

    /**
     * Saves a mail with both display flags set, so it shows on both sides until one side deletes
     * it. The returned saved row carries the objectId that later lookups need. The content is
     * derived from the subject: subject "Kept" gives "Body of Kept", which the read-only view
     * checks compare against.
     */
    private static Mail send(String sender, String receiver, String subject) {
        Mail mail = new Mail();
        mail.setSender(sender);
        mail.setReceiver(receiver);
        mail.setSubject(subject);
        mail.setContent("Body of " + subject);
        mail.setReceiverDisplay(true);
        mail.setSenderDisplay(true);
        return Backendless.Persistence.save(mail);
    }

    /**
     * Reads the server's current copy of the mail rather than the local object, so flag changes
     * made by the app are seen; get(0) throws when no row matches the id.
     */
    private static Mail find(String objectId) {
        return Backendless.Persistence.of(Mail.class)
                .find(BackendlessHelper.setUpQuery("", "objectId = '" + objectId + "'")).getCurrentPage().get(0);
    }

    /** Opens Mail as the drawer does, and waits for both tabs' first page. */
    private static TabActivity openMail() throws InterruptedException {
        // The list order sets the tab order, and the tab numbers 0 and 1 used by list and openRow
        // follow it.
        List<SetupFragmentData> list = new ArrayList<>();
        list.add(new SetupFragmentData("Inbox", "MailListFragment", "", ""));
        list.add(new SetupFragmentData("Sent", "SentMailListFragment", "", ""));
        ObjectHolder.getInstance().setSetupFragmentDataList(list);
        TabActivity activity = Robolectric.buildActivity(TabActivity.class, new Intent().putExtra("AppTitle", "Mail")).setup().get();
        // Both adapters are checked because each tab loads its first page on its own, and
        // returning earlier would let a test read a null adapter.
        waitUntil(() -> list(activity, 0).getAdapter() != null && list(activity, 1).getAdapter() != null);
        return activity;
    }

    /** The ListView of tab 0 (Inbox) or 1 (Sent). */
    private static ListView list(TabActivity activity, int tab) {
        // The fragment is picked by class, not by pager position, so it does not matter which tab
        // is on screen; findFirst().get() throws if that fragment is not attached.
        Class<?> type = tab == 0 ? MailListFragment.class : SentMailListFragment.class;
        return activity.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get()
                .getView().findViewById(R.id.mail_list_view);
    }

    private static String rowText(ListView listView, int position, int id) {
        // Passing null as convertView makes the adapter build a fresh row, so a row can be read
        // even when it is not laid out on screen.
        return ((TextView) listView.getAdapter().getView(position, null, listView).findViewById(id)).getText().toString();
    }

    /** Clicks a row as the user does and opens the MailActivity that it starts. */
    private static MailActivity openRow(TabActivity activity, int tab, int position) {
        ListView listView = list(activity, tab);
        // getChildAt takes an index among the visible rows, so position matches the adapter
        // position only while the list is scrolled to the top. The click only records the started
        // intent, which is then built into a new MailActivity here.
        listView.performItemClick(listView.getChildAt(position), position, 0);
        return Robolectric.buildActivity(MailActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    /** Clicks a row's delete button and answers the confirm dialog; returns that dialog. */
    private static MaterialDialog clickDelete(TabActivity activity, int tab, int position, DialogAction answer) {
        // getChildAt needs the row to be laid out on screen, and getLatestDialog assumes the
        // confirm dialog is the newest one shown.
        list(activity, tab).getChildAt(position).findViewById(R.id.mail_list_view_delete_button).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getActionButton(answer).performClick();
        return dialog;
    }

    /**
     * All three fields are overwritten before each send, so each attempt in a test is checked on
     * its own values and not on what the last attempt left behind.
     */
    private static void fillAndSend(MailActivity mail, String to, String subject, String content) {
        ((EditText) mail.findViewById(R.id.mail_to_edit_text)).setText(to);
        ((EditText) mail.findViewById(R.id.mail_subject_edit_text)).setText(subject);
        ((EditText) mail.findViewById(R.id.mail_content_edit_text)).setText(content);
        mail.findViewById(R.id.mail_send_button).performClick();
    }

    private static String text(MailActivity mail, int id) {
        return ((TextView) mail.findViewById(id)).getText().toString();
    }

    /** The options menu as the activity builds it. */
    private static Menu menu(MailActivity mail) {
        // Only onCreateOptionsMenu runs on a fresh RoboMenu, so item visibility is what that
        // method sets.
        Menu menu = new RoboMenu(mail);
        mail.onCreateOptionsMenu(menu);
        return menu;
    }

    /** What the drawer's "Mail (N)" counts: mails to the user that they have not deleted. */
    private static int inboxCount(String username) {
        // getTotalObjects counts every matching row, not just one page, so the number is not
        // capped by paging.
        return Backendless.Persistence.of(Mail.class).find(BackendlessHelper.setUpQuery("",
                "receiver = '" + username + "' AND receiverDisplay = True")).getTotalObjects();
    }

    @Test
    public void inboxShowsUndeletedMailsNewestFirstPagesOnScrollAndOpensReadOnly() throws Exception {
        startApp();
        loginNewUser("InboxSender");
        loginNewUser("InboxReader");
        // Worked count: 50 old mails plus Deleted and Newest give 52 mails to the reader. Deleted
        // is hidden, which leaves 51, and Not to me goes the other way.
        for (int i = 0; i < 50; i++) {
            send("InboxSender", "InboxReader", "Old " + i);
        }
        Mail deleted = send("InboxSender", "InboxReader", "Deleted");
        deleted.setReceiverDisplay(false);
        Backendless.Persistence.save(deleted);
        send("InboxReader", "InboxSender", "Not to me");
        send("InboxSender", "InboxReader", "Newest");

        TabActivity activity = openMail();
        ListView inbox = list(activity, 0);
        // The first page holds 50 of the 51 rows, newest first, so Newest is row 0.
        assertEquals(50, inbox.getAdapter().getCount());
        assertEquals("From: InboxSender", rowText(inbox, 0, R.id.mail_list_view_sender));
        assertEquals("Newest", rowText(inbox, 0, R.id.mail_list_view_subject));

        // Selecting the last loaded row brings the next page, which adds the one remaining row to
        // reach 51. The check on mMailList then shows that the hidden mail and the outgoing mail
        // stayed out after paging too.
        inbox.setSelection(49);
        waitUntil(() -> inbox.getAdapter().getCount() == 51);
        assertFalse(MailListFragment.mMailList.stream().anyMatch(mail -> mail.getSubject().equals("Deleted")
                || !mail.getReceiver().equals("InboxReader")));

        // Scrolling back to the top and idling the main looper lays row 0 out again, which the
        // getChildAt(0) in openRow needs.
        inbox.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        MailActivity mail = openRow(activity, 0, 0);
        assertEquals("From: InboxSender", text(mail, R.id.mail_from_edit_text));
        assertEquals("Newest", text(mail, R.id.mail_subject_edit_text));
        assertEquals("Body of Newest", text(mail, R.id.mail_content_text_view));
        // Input type 0 is InputType.TYPE_NULL, so the subject of a received mail cannot be typed
        // into.
        assertEquals(0, ((EditText) mail.findViewById(R.id.mail_subject_edit_text)).getInputType());
        assertEquals(View.GONE, mail.findViewById(R.id.mail_send_button).getVisibility());
        // An inbox mail offers Reply, unlike a sent mail in the next test.
        assertTrue(menu(mail).findItem(R.id.menu_display_mail_reply).isVisible());
    }

    @Test
    public void sentShowsKeptMailsAndOpensReadOnlyWithoutReply() throws Exception {
        startApp();
        loginNewUser("SentReader");
        loginNewUser("SentWriter");
        // The viewer is SentWriter. Dropped is hidden on its side and Received was sent to it, so
        // only Kept is left in Sent, and that row names the receiver.
        send("SentWriter", "SentReader", "Kept");
        Mail dropped = send("SentWriter", "SentReader", "Dropped");
        dropped.setSenderDisplay(false);
        Backendless.Persistence.save(dropped);
        send("SentReader", "SentWriter", "Received");

        TabActivity activity = openMail();
        ListView sent = list(activity, 1);
        assertEquals(1, sent.getAdapter().getCount());
        assertEquals("To: SentReader", rowText(sent, 0, R.id.mail_list_view_sender));

        MailActivity mail = openRow(activity, 1, 0);
        assertEquals("To: SentReader", text(mail, R.id.mail_to_edit_text));
        assertEquals("Kept", text(mail, R.id.mail_subject_edit_text));
        assertEquals("Body of Kept", text(mail, R.id.mail_content_text_view));
        // A sent mail opens without a send button and without Reply, but Delete is still offered.
        assertEquals(View.GONE, mail.findViewById(R.id.mail_send_button).getVisibility());
        assertFalse(menu(mail).findItem(R.id.menu_display_mail_reply).isVisible());
        assertTrue(menu(mail).findItem(R.id.menu_display_mail_delete).isVisible());
    }

    @Test
    public void writtenMailIsCheckedThenShowsInSentAndTheReceiversInbox() throws Exception {
        startApp();
        BackendlessUser reader = loginNewUser("WriteReader");
        loginNewUser("WriteWriter");
        TabActivity activity = openMail();
        // The new-mail item only records an intent, and the test builds the MailActivity from it.
        shadowOf(activity).clickMenuItem(R.id.menu_mail_new);
        MailActivity mail = Robolectric.buildActivity(MailActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();

        // Each invalid field is tried in turn with the others valid, and each gets its own toast.
        // After four rejected sends the receiver's inbox on the server is still empty.
        fillAndSend(mail, "", "Hello", "Hi there");
        assertEquals("Mail recipient cannot be empty", ShadowToast.getTextOfLatestToast());
        fillAndSend(mail, "Bob", "Hello", "Hi there");
        assertEquals("Mail recipient have to be at least 5 characters", ShadowToast.getTextOfLatestToast());
        // A subject that the word check rejects.
        fillAndSend(mail, "WriteReader", "shit", "Hi there");
        assertEquals("Mail Subject contain inappropriate words", ShadowToast.getTextOfLatestToast());
        // Content of a single space counts as empty, so blank text does not pass the check.
        fillAndSend(mail, "WriteReader", "Hello", " ");
        assertEquals("Mail content cannot be empty", ShadowToast.getTextOfLatestToast());
        assertEquals(0, inboxCount("WriteReader"));

        // A valid send finishes the activity. The Sent tab of the TabActivity that is still open
        // then shows the new row, and the server has one inbox mail for the receiver.
        fillAndSend(mail, "WriteReader", "Hello", "Hi there");
        waitUntil(mail::isFinishing);
        assertEquals("Mail Sent", ShadowToast.getTextOfLatestToast());
        ListView sent = list(activity, 1);
        assertEquals(1, sent.getAdapter().getCount());
        assertEquals("To: WriteReader", rowText(sent, 0, R.id.mail_list_view_sender));
        assertEquals(1, inboxCount("WriteReader"));

        // "Send mail" on the reader's page: the recipient is filled in from the shown user
        ObjectHolder.getInstance().setSearchUser(reader);
        // The Fragment extra SendDirectMail makes MailActivity fill the recipient from the search
        // user set above, and the count rising to 2 shows that this path sends too.
        MailActivity direct = Robolectric.buildActivity(MailActivity.class,
                new Intent(activity, MailActivity.class).putExtra("Fragment", "SendDirectMail")).setup().get();
        assertEquals("WriteReader", text(direct, R.id.mail_to_edit_text));
        fillAndSend(direct, "WriteReader", "Again", "Hi again");
        waitUntil(direct::isFinishing);
        assertEquals(2, inboxCount("WriteReader"));
    }

    @Test
    public void replyOpensWithTheSenderAndReSubject() throws Exception {
        startApp();
        loginNewUser("ReplySender");
        loginNewUser("ReplyReader");
        // Only one mail is in the viewer's inbox, so row 0 is that mail.
        send("ReplySender", "ReplyReader", "Question");
        TabActivity activity = openMail();
        MailActivity mail = openRow(activity, 0, 0);

        // Reply starts a new MailActivity that has the original sender as recipient, RE: in front
        // of the subject, and a visible send button.
        shadowOf(mail).clickMenuItem(R.id.menu_display_mail_reply);
        Intent next = shadowOf(mail).getNextStartedActivity();
        MailActivity reply = Robolectric.buildActivity(MailActivity.class, next).setup().get();
        assertEquals("ReplySender", text(reply, R.id.mail_to_edit_text));
        assertEquals("RE: Question", text(reply, R.id.mail_subject_edit_text));
        assertEquals(View.VISIBLE, reply.findViewById(R.id.mail_send_button).getVisibility());
    }

    @Test
    public void deleteAfterConfirmHidesTheMailForThatSideOnly() throws Exception {
        startApp();
        loginNewUser("DeleteOther");
        loginNewUser("DeleteOwner");
        Mail first = send("DeleteOther", "DeleteOwner", "First");
        Mail second = send("DeleteOther", "DeleteOwner", "Second");
        Mail mine = send("DeleteOwner", "DeleteOther", "Mine");
        TabActivity activity = openMail();
        ListView inbox = list(activity, 0);
        // Which of First and Second is on top is read from the list rather than assumed, and is
        // kept as top for the server checks.
        String top = MailListFragment.mMailList.get(0).getObjectId();

        // "No" keeps the mail, and a later "Yes" still deletes
        MaterialDialog no = clickDelete(activity, 0, 0, DialogAction.NEGATIVE);
        // A NEGATIVE answer leaves the server flag unchanged.
        assertTrue(find(top).isReceiverDisplay());
        // The second click must show a new dialog, so the dismissed one is not reused.
        assertNotSame(no, clickDelete(activity, 0, 0, DialogAction.POSITIVE));
        // Deleting one of the two inbox mails leaves one row.
        waitUntil(() -> inbox.getAdapter().getCount() == 1);
        assertEquals("Mail deleted", ShadowToast.getTextOfLatestToast());
        // The receiver's flag is cleared but the sender's flag stays set, so the sender still has
        // the mail in Sent.
        assertFalse(find(top).isReceiverDisplay());
        assertTrue(find(top).isSenderDisplay());

        // In Sent, the viewer's own mail Mine is the only row, and deleting it clears only
        // senderDisplay.
        clickDelete(activity, 1, 0, DialogAction.POSITIVE);
        waitUntil(() -> list(activity, 1).getAdapter().getCount() == 0);
        assertFalse(find(mine.getObjectId()).isSenderDisplay());
        assertTrue(find(mine.getObjectId()).isReceiverDisplay());

        // from the opened mail's menu
        MailActivity mail = openRow(activity, 0, 0);
        // The delete item of the opened mail asks for the same confirmation. confirm answers it
        // with the positive button, and the activity then finishes.
        shadowOf(mail).clickMenuItem(R.id.menu_display_mail_delete);
        confirm();
        waitUntil(mail::isFinishing);
        // The mail still in the inbox is whichever of First and Second was not top: if top is
        // Second's id, rest is First's.
        String rest = top.equals(first.getObjectId()) ? second.getObjectId() : first.getObjectId();
        assertFalse(find(rest).isReceiverDisplay());
        // The static inbox list is empty once the last mail is deleted from the opened mail.
        assertEquals(0, MailListFragment.mMailList.size());
    }

    /** Opens a row's delete confirmation and cancels it as the back key does; returns that dialog. */
    private static MaterialDialog cancelDelete(TabActivity activity, int tab) {
        // cancel dismisses the dialog without any action button. Idling the main looper runs its
        // callbacks before the next click.
        list(activity, tab).getChildAt(0).findViewById(R.id.mail_list_view_delete_button).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void aCancelledConfirmationAndADeleteFromAFullPageLeaveDeleteAndPagingWorking() throws Exception {
        // The viewer is WholeListWriter. Its Sent tab holds 51 mails, one more than a page, and
        // its inbox holds Inbox one.
        startApp();
        loginNewUser("WholeListReader");
        loginNewUser("WholeListWriter");
        for (int i = 0; i < 51; i++) {
            send("WholeListWriter", "WholeListReader", "Sent " + i);
        }
        send("WholeListReader", "WholeListWriter", "Inbox one");
        TabActivity activity = openMail();
        // In each tab a cancelled dialog must not block the next one: the delete button has to
        // show a new dialog afterwards.
        assertNotSame(cancelDelete(activity, 0), clickDelete(activity, 0, 0, DialogAction.NEGATIVE));

        ListView sent = list(activity, 1);
        assertNotSame(cancelDelete(activity, 1), clickDelete(activity, 1, 0, DialogAction.POSITIVE));
        // Worked paging: the first Sent page shows 50 of 51. Deleting the top row leaves 49 rows
        // on screen and 50 on the server. The next page must then bring the one row not yet shown,
        // Sent 0, at index 49, which shows that no row was skipped or repeated after the delete.
        waitUntil(() -> sent.getAdapter().getCount() == 49);
        sent.setSelection(48);
        waitUntil(() -> sent.getAdapter().getCount() == 50);
        assertEquals("Sent 0", SentMailListFragment.mSentMailList.get(49).getSubject());
    }
}
