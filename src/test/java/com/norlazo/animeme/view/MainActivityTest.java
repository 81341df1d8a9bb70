/*
 * Starts MainActivity under Robolectric with different users and device states, and checks what
 * the drawer, the bottom navigation and the start-up dialogs do. Users are created through
 * AppTestSupport. The server rows that a launch depends on (MemeMessage, Mail and the user table)
 * are changed through Backendless before the launch. Results are read from the drawer's
 * NavigationView menu, the intents Robolectric records, SharedPreferences under com.animeme, and
 * the titles of shown MaterialDialogs, which dialogs counts.
 */
package com.norlazo.animeme.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;

import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.backendless.IDataStore;
import com.backendless.persistence.BackendlessDataQuery;
import com.google.android.material.navigation.NavigationView;
import com.norlazo.animeme.R;
import com.norlazo.animeme.model.Mail;
import com.norlazo.animeme.model.ObjectHolder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static com.norlazo.animeme.AppTestSupport.loginNewUser;
import static com.norlazo.animeme.AppTestSupport.startApp;
import static com.norlazo.animeme.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void aGuestEntersWithoutTheEntriesThatNeedAnAccount() throws Exception {
        LoginActivity login = startApp();
        // Guest entry records a MainActivity intent and leaves no user in ObjectHolder, and the
        // activity is then built from that same intent.
        login.findViewById(R.id.login_as_guest_button).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertNull(ObjectHolder.getInstance().getUser());

        Menu menu = drawer(Robolectric.buildActivity(MainActivity.class, next).setup().get());
        // Upload, Personal, Feedback and Other stay hidden for a guest, while Search is still
        // shown.
        assertFalse(menu.findItem(R.id.drawer_menu_upload).isVisible());
        assertFalse(menu.findItem(R.id.drawer_menu_personal).isVisible());
        assertFalse(menu.findItem(R.id.drawer_menu_feedback).isVisible());
        assertFalse(menu.findItem(R.id.drawer_menu_other).isVisible());
        assertTrue(menu.findItem(R.id.drawer_menu_search).isVisible());
    }

    @Test
    public void startReadsTheMessageRowAndAsksForAReviewOnTheFifthLaunchOnly() throws Exception {
        startApp();
        // The launches in this test run with no user set in ObjectHolder.
        ObjectHolder.getInstance().setUser(null);
        // Three launches on this device before
        RuntimeEnvironment.getApplication().getSharedPreferences("com.animeme", Context.MODE_PRIVATE).edit()
                .putInt("login_count", 3).commit();
        // The first MemeMessage row is changed to version 8 and put back to 7 in finally, so
        // neither the later launches nor other tests see an update.
        IDataStore<Map> messages = Backendless.Persistence.of("MemeMessage");
        Map message = messages.find().getCurrentPage().get(0);
        message.put("version", 8);
        messages.save(message);
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            // Dialogs shown in earlier launches stay in ShadowDialog's list, so each count is a
            // total over the whole test.
            waitUntil(() -> dialogs("Update Available") == 1);
            // Both counts are read at the same start-up: 31 memes and 0 templates.
            assertEquals(31, ObjectHolder.getInstance().getTotalMeme());
            assertEquals(0, ObjectHolder.getInstance().getTotalTemplate());
            // With login_count at 3, this is the fourth launch, and no review dialog is shown.
            assertEquals(0, dialogs("Notice Me Senpai"));
        } finally {
            message.put("version", 7);
            messages.save(message);
        }

        Robolectric.buildActivity(MainActivity.class).setup();
        // The fifth launch shows the review dialog once, and the sixth adds none, so the total
        // stays 1.
        assertEquals(1, dialogs("Notice Me Senpai"));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, dialogs("Notice Me Senpai"));
    }

    @Test
    public void aBannedUserIsMarkedOnTheDeviceAndEveryLaterUserOnItOnTheServer() throws Exception {
        startApp();
        BackendlessUser banned = loginNewUser("BannedTester");
        // The banned flag is written to the server, and the updated user is put in ObjectHolder
        // before the launch.
        banned.setProperty("banned", 1);
        ObjectHolder.getInstance().setUser(Backendless.UserService.update(banned));
        Robolectric.buildActivity(MainActivity.class).setup();
        // The launch stores the string true under app_banned on this device.
        assertEquals("true", RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.animeme", Context.MODE_PRIVATE).getString("app_banned", null));

        // A second user on the same device: the test waits until MainActivity replaces that user
        // in ObjectHolder, then reads the server row, where banned is now 1.
        BackendlessUser next = loginNewUser("NextOnBannedDevice");
        Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(() -> ObjectHolder.getInstance().getUser() != next);
        BackendlessDataQuery query = new BackendlessDataQuery("username = 'NextOnBannedDevice'");
        assertEquals(1, Backendless.Persistence.of(BackendlessUser.class).find(query).getCurrentPage().get(0)
                .getProperty("banned"));
    }

    @Test
    public void theDrawerShowsOtherToAdminsOnlyAndCountsTheUsersMails() throws Exception {
        startApp();
        loginNewUser("MailReader");
        // Two mails are shown to the receiver and one is hidden, so the drawer title must read
        // Mail (2).
        for (boolean shown : new boolean[]{true, true, false}) {
            Mail mail = new Mail();
            mail.setReceiver("MailReader");
            mail.setSender("MailSender");
            mail.setReceiverDisplay(shown);
            Backendless.Persistence.save(mail);
        }
        Menu menu = drawer(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertFalse(menu.findItem(R.id.drawer_menu_other).isVisible());
        // The count is not yet in the title when setup returns, so the title is waited for.
        waitUntil(() -> menu.findItem(R.id.drawer_menu_mail).getTitle().toString().equals("Mail (2)"));

        // A user created as AdminOne sees the Other entry.
        loginNewUser("AdminOne");
        assertTrue(drawer(Robolectric.buildActivity(MainActivity.class).setup().get())
                .findItem(R.id.drawer_menu_other).isVisible());
    }

    @Test
    public void bottomNavigationAndPagerStayInStepAndEachDrawerEntryOpensItsScreen() throws Exception {
        startApp();
        loginNewUser("AdminTwo");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AHBottomNavigation navigation = activity.findViewById(R.id.bottom_navigation);
        ViewPager pager = activity.findViewById(R.id.containerView);
        // Clicking tab 2 moves the pager, and moving the pager to 1 selects tab 1, so the two stay
        // linked in both directions.
        navigation.getViewAtPosition(2).performClick();
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(1);
        assertEquals(1, navigation.getCurrentItem());

        // Each row holds a drawer item id, the activity that item must start, and the title the
        // screen gets. The title comes from the AppTitle extra or, when that extra is absent, from
        // the first SetupFragmentData in ObjectHolder.
        Object[][] entries = {
                {R.id.drawer_menu_upload, SingleActivity.class, "Create/Upload"},
                {R.id.drawer_menu_template, SingleActivity.class, "Template"},
                {R.id.drawer_menu_search, SingleActivity.class, "Search"},
                {R.id.drawer_menu_forum, ForumActivity.class, "Discussion"},
                {R.id.drawer_menu_gif, SingleActivity.class, "Gif"},
                {R.id.drawer_menu_other, TabActivity.class, "Other"},
                {R.id.drawer_menu_profile, SingleActivity.class, "Profile"},
                {R.id.drawer_menu_mail, TabActivity.class, "Mail"},
                {R.id.drawer_menu_collection, TabActivity.class, "Collection"},
                {R.id.drawer_menu_feedback, SingleActivity.class, "Feedback"}};
        Menu menu = drawer(activity);
        for (Object[] entry : entries) {
            // getNextStartedActivity removes the intent it returns, so each entry sees only the
            // start caused by its own click.
            menu.performIdentifierAction((int) entry[0], 0);
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(((Class<?>) entry[1]).getName(), next.getComponent().getClassName());
            assertEquals(entry[2], next.hasExtra("AppTitle") ? next.getStringExtra("AppTitle")
                    : ObjectHolder.getInstance().getSetupFragmentDataList().get(0).getTitle());
        }
        // This entry starts an intent whose data is a web page address rather than an app screen.
        menu.performIdentifierAction(R.id.drawer_menu_facebook, 0);
        assertEquals("https://www.facebook.com/examplepage/",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void logoutFromTheDrawerLogsOutOnTheServerAndOpensLoginActivity() throws Exception {
        startApp();
        loginNewUser("LogoutTester");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        drawer(activity).performIdentifierAction(R.id.drawer_menu_logout, 0);
        // The toast is checked right after the click, before the test waits for the next screen.
        assertEquals("Logging out", ShadowToast.getTextOfLatestToast());

        // A one-element array lets the lambda keep the intent it polled, since a lambda cannot
        // assign a local variable.
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
        // LoginActivity gets logout set to true, the server has no current user, and MainActivity
        // is finishing.
        assertTrue(next[0].getBooleanExtra("logout", false));
        assertNull(Backendless.UserService.CurrentUser());
        assertTrue(activity.isFinishing());
    }

    private static Menu drawer(MainActivity activity) {
        return ((NavigationView) activity.findViewById(R.id.drawer_menu)).getMenu();
    }

    private static int dialogs(String title) {
        int count = 0;
        // Every shown dialog is cast to MaterialDialog, so a shown dialog of any other type would
        // throw ClassCastException here.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (title.equals(((MaterialDialog) dialog).getTitleView().getText().toString())) {
                count++;
            }
        }
        return count;
    }
}
