/*
 * Hosts the app's main screen: a three-page swipe pager kept in step with a bottom navigation bar,
 * a side drawer whose entries open other screens, and an interstitial ad shown on exit. onCreate
 * first runs three startup steps (a ban check, a server message query and a launch counter), which
 * need mSharedPref and mActivity already assigned, and only then builds the views. Drawer actions
 * pass setup data to the screens they open by writing a list of SetupFragmentData into the shared
 * ObjectHolder singleton just before starting the activity. Several failure paths, such as the
 * message query fault, an onResume exception and closing the exit ad, finish every activity in the
 * task and end the process.
 */
package com.norlazo.animeme.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.backendless.Backendless;
import com.backendless.BackendlessCollection;
import com.backendless.BackendlessUser;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.navigation.NavigationView;
import com.norlazo.animeme.R;
import com.norlazo.animeme.model.Mail;
import com.norlazo.animeme.model.MemeMessage;
import com.norlazo.animeme.model.ObjectHolder;
import com.norlazo.animeme.model.SetupFragmentData;
import com.norlazo.animeme.utilities.BackendlessHelper;
import com.norlazo.animeme.utilities.Constants;
import com.norlazo.animeme.utilities.MessageHelper;
import com.norlazo.animeme.utilities.UrlOpener;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom bar item i, pager page i and adapter entry i all refer to the same screen, so tab and
 * page positions are passed across unchanged.
 */
public class MainActivity extends AppCompatActivity {

    Toolbar mToolbar;

    DrawerLayout mDrawerLayout;

    NavigationView mNavigationView;

    /**
     * The three pager pages, created in setupViewPager; mRandomFragment is a MemeListFragment
     * given an isRandomPage argument.
     */
    Fragment mMemeTabFragment;
    Fragment mWallpaperTabFragment;
    Fragment mRandomFragment;

    ViewPager viewPager;

    AHBottomNavigation bottomNavigation;

    /**
     * Holds the same object as this, so anonymous callbacks and lambdas can pass the activity
     * without writing MainActivity.this.
     */
    Activity mActivity;

    /**
     * Set by the first back press and cleared 2000 ms later by a posted Runnable; a second press
     * while it is set leaves the app.
     */
    private boolean doubleBackToExitPressedOnce = false;
    private InterstitialAd mInterstitialAd;

    private SharedPreferences mSharedPref;
    /**
     * Shared by checkIfUserBanned and noticeMeSenpai; each takes a fresh editor and commits
     * synchronously.
     */
    private SharedPreferences.Editor mEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        // Loaded at startup so it can be ready by the time the user presses back twice; see
        // onBackPressed.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        // Closing the exit ad ends the app
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // finishAffinity closes every activity in this task, and System.exit then ends the
                // process itself.
                ActivityCompat.finishAffinity(mActivity);
                System.exit(0);
            }
        });

        // Private preferences file holding the app_banned marker and the login_count launch
        // counter.
        mSharedPref = getSharedPreferences("com.animeme", Context.MODE_PRIVATE);

        // Must be set before getMessage and noticeMeSenpai below, which pass mActivity to dialogs
        // and to finishAffinity.
        mActivity = this;

        // checkIfUserBanned and noticeMeSenpai read mSharedPref, so both must follow its
        // assignment; getMessage only starts an async query, and any dialog it shows appears after
        // onCreate returns.
        checkIfUserBanned();
        getMessage();
        noticeMeSenpai();

        mDrawerLayout = findViewById(R.id.drawerLayout);
        mNavigationView = findViewById(R.id.drawer_menu);
        viewPager = findViewById(R.id.containerView);

        // Seeds ObjectHolder with a default create-meme entry, which any later drawer choice
        // replaces.
        List<SetupFragmentData> list = new ArrayList<>();
        list.add(new SetupFragmentData("Create Meme", "CreateMemeFragment", "", ""));
        ObjectHolder.getInstance().setSetupFragmentDataList(list);

        setupViewPager(viewPager);

        // With three pages, a limit of 3 keeps every page alive, so swiping never recreates a tab
        // fragment.
        viewPager.setOffscreenPageLimit(3);

        // Keeps the bottom bar in step when the user swipes; bottomNavigation is assigned a few
        // lines below, which works because this callback only runs on a later page change.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                bottomNavigation.setCurrentItem(position);
            }
        });

        bottomNavigation = findViewById(R.id.bottom_navigation);

        // Item order must match the adapter order in setupViewPager (Meme, Random, Wallpaper),
        // since positions are shared directly.
        AHBottomNavigationItem item1 = new AHBottomNavigationItem("Meme", R.drawable.meme_icon, R.color.purple);
        AHBottomNavigationItem item2 = new AHBottomNavigationItem("Random", R.drawable.random_icon, R.color.purple);
        AHBottomNavigationItem item3 = new AHBottomNavigationItem("Wallpaper", R.drawable.wallpaper_icon, R.color.purple);

        bottomNavigation.addItem(item1);
        bottomNavigation.addItem(item2);
        bottomNavigation.addItem(item3);

        bottomNavigation.setDefaultBackgroundColor(getResources().getColor(R.color.purple));

        bottomNavigation.setAccentColor(getResources().getColor(R.color.white));
        bottomNavigation.setInactiveColor(getResources().getColor(R.color.white));

        bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {
                // Re-tapping the current tab does nothing but still reports the tap as handled by
                // returning true. Tabs 0 and 2 get colorPrimary and tab 1 black, applied to the
                // status bar, toolbar and bottom bar alike.
                if (!wasSelected) {
                    if (position == 0) {
                        // setStatusBarColor exists only from API 21, so older devices keep their
                        // status bar color and only the toolbar and bar change.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            Window window = getWindow();
                            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                            window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
                        }

                        mToolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

                        bottomNavigation.setDefaultBackgroundColor(getResources().getColor(R.color.colorPrimary));

                        bottomNavigation.setInactiveColor(getResources().getColor(R.color.white));
                        bottomNavigation.setAccentColor(getResources().getColor(R.color.white));
                    } else if (position == 1) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            Window window = getWindow();
                            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                            window.setStatusBarColor(getResources().getColor(R.color.black));
                        }

                        mToolbar.setBackgroundColor(getResources().getColor(R.color.black));

                        bottomNavigation.setDefaultBackgroundColor(getResources().getColor(R.color.black));

                        bottomNavigation.setInactiveColor(getResources().getColor(R.color.white));
                        bottomNavigation.setAccentColor(getResources().getColor(R.color.white));
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            Window window = getWindow();
                            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                            window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
                        }

                        mToolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

                        bottomNavigation.setDefaultBackgroundColor(getResources().getColor(R.color.colorPrimary));

                        bottomNavigation.setInactiveColor(getResources().getColor(R.color.white));
                        bottomNavigation.setAccentColor(getResources().getColor(R.color.white));
                    }
                    // Moving the pager fires onPageSelected above, which echoes the same position
                    // back to the bottom bar.
                    viewPager.setCurrentItem(position);
                }
                return true;
            }
        });

        Menu menu = mNavigationView.getMenu();

        // Guests keep only the drawer entries that need no account; getMailCount runs only for
        // logged-in users because it reads the username from the stored user.
        if (ObjectHolder.getInstance().getUser() == null) {
            menu.findItem(R.id.drawer_menu_upload).setVisible(false);
            menu.findItem(R.id.drawer_menu_personal).setVisible(false);
            menu.findItem(R.id.drawer_menu_feedback).setVisible(false);
            menu.findItem(R.id.drawer_menu_other).setVisible(false);
        } else {
            // Only the admin accounts see the "Other" section
            if (ObjectHolder.getInstance().getUser().getProperty("username").equals("AdminOne")
                    || ObjectHolder.getInstance().getUser().getProperty("username").equals("AdminTwo")) {
                getMailCount(menu.findItem(R.id.drawer_menu_mail));
            } else {
                menu.findItem(R.id.drawer_menu_other).setVisible(false);

                getMailCount(menu.findItem(R.id.drawer_menu_mail));
            }
        }

        mNavigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {

            @Override
            public boolean onNavigationItemSelected(@NonNull final MenuItem item) {
                // Closes the drawer for every item, including those that only open a link or log
                // out. Each id check below is a separate if, so at most one matches per click.
                mDrawerLayout.closeDrawers();

                if (item.getItemId() == R.id.drawer_menu_upload) {
                    List<SetupFragmentData> list = new ArrayList<>();
                    list.add(new SetupFragmentData("Create/Upload", "CreateMemeFragment", "", ""));
                    // Overwrites whatever list an earlier drawer choice left in ObjectHolder.
                    ObjectHolder.getInstance().setSetupFragmentDataList(list);

                    startActivity(new Intent(getApplicationContext(), SingleActivity.class));
                }

                if (item.getItemId() == R.id.drawer_menu_template) {
                    // The template entry also raises a start-create-meme flag in ObjectHolder
                    // alongside its list.
                    ObjectHolder.getInstance().setStartCreateMemeFragment(true);

                    List<SetupFragmentData> list = new ArrayList<>();
                    list.add(new SetupFragmentData("Template", "TemplateFragment", "", ""));
                    ObjectHolder.getInstance().setSetupFragmentDataList(list);

                    startActivity(new Intent(getApplicationContext(), SingleActivity.class));
                }

                if (item.getItemId() == R.id.drawer_menu_search) {
                    List<SetupFragmentData> list = new ArrayList<>();
                    list.add(new SetupFragmentData("Search", "SearchFragment", "", ""));
                    ObjectHolder.getInstance().setSetupFragmentDataList(list);

                    startActivity(new Intent(getApplicationContext(), SingleActivity.class));
                }

                if (item.getItemId() == R.id.drawer_menu_forum) {
                    List<SetupFragmentData> list = new ArrayList<>();
                    list.add(new SetupFragmentData("Discussion", "ForumListFragment", "", ""));
                    ObjectHolder.getInstance().setSetupFragmentDataList(list);

                    startActivity(new Intent(getApplicationContext(), ForumActivity.class));
                }

                if (item.getItemId() == R.id.drawer_menu_gif) {
                    List<SetupFragmentData> list = new ArrayList<>();
                    // The third and fourth arguments are a where clause and a sort order; this one
                    // matches visible, undeleted memes whose URL ends in .gif, newest first.
                    list.add(new SetupFragmentData("Gif",
                            "MemeListFragment",
                            "memeUrl  LIKE  '%.gif' AND display = true AND deleted = false",
                            "created DESC"));
                    ObjectHolder.getInstance().setSetupFragmentDataList(list);

                    startActivity(new Intent(getApplicationContext(), SingleActivity.class));
                }

                if (item.getItemId() == R.id.drawer_menu_profile) {
                    List<SetupFragmentData> list = new ArrayList<>();
                    list.add(new SetupFragmentData("Profile", "MyAccountFragment", "", ""));
                    ObjectHolder.getInstance().setSetupFragmentDataList(list);

                    startActivity(new Intent(getApplicationContext(), SingleActivity.class));
                }

                if (item.getItemId() == R.id.drawer_menu_mail) {
                    // Two entries for the tabbed screen, Inbox then Sent, with the AppTitle passed
                    // as an extra.
                    List<SetupFragmentData> list = new ArrayList<>();
                    list.add(new SetupFragmentData("Inbox", "MailListFragment", "", ""));
                    list.add(new SetupFragmentData("Sent", "SentMailListFragment", "", ""));
                    ObjectHolder.getInstance().setSetupFragmentDataList(list);

                    startActivity(new Intent(getApplicationContext(), TabActivity.class)
                            .putExtra("AppTitle", "Mail"));
                }

                if (item.getItemId() == R.id.drawer_menu_collection) {
                    List<SetupFragmentData> list = new ArrayList<>();
                    list.add(new SetupFragmentData("Meme", "CollectionMemeListFragment", "", ""));
                    list.add(new SetupFragmentData("Wallpaper", "CollectionWallpaperListFragment", "", ""));
                    ObjectHolder.getInstance().setSetupFragmentDataList(list);

                    startActivity(new Intent(getApplicationContext(), TabActivity.class)
                            .putExtra("AppTitle", "Collection"));
                }

                if (item.getItemId() == R.id.drawer_menu_facebook) {
                    UrlOpener.openUrl(mActivity, "https://www.facebook.com/examplepage/");
                }

                if (item.getItemId() == R.id.drawer_menu_feedback) {
                    List<SetupFragmentData> list = new ArrayList<>();
                    list.add(new SetupFragmentData("Feedback", "FeedbackFragment", "", ""));
                    ObjectHolder.getInstance().setSetupFragmentDataList(list);

                    startActivity(new Intent(getApplicationContext(), SingleActivity.class));
                }

                if (item.getItemId() == R.id.drawer_menu_logout) {
                    logout();
                }

                if (item.getItemId() == R.id.drawer_menu_other) {
                    List<SetupFragmentData> list = new ArrayList<>();
                    // Matches items not yet displayed and not deleted; memes must also have
                    // maxLiked = 0.
                    list.add(new SetupFragmentData("Meme",
                            "MemeListFragment",
                            "display = false AND maxLiked = 0 AND deleted = false",
                            "created DESC"));
                    list.add(new SetupFragmentData("Wallpaper",
                            "WallpaperListFragment",
                            "display = false AND deleted = false",
                            "created DESC"));
                    ObjectHolder.getInstance().setSetupFragmentDataList(list);

                    startActivity(new Intent(getApplicationContext(), TabActivity.class)
                            .putExtra("AppTitle", "Other"));
                }

                // Returning false leaves the tapped entry unmarked as the selected drawer item.
                return false;
            }

        });

        // Assigned only here, after the tab listener that recolors it; that listener first runs on
        // a user tap, once onCreate has finished.
        mToolbar = findViewById(R.id.toolbar);

        // Links the toolbar's navigation icon to the drawer, using app_name for both open and
        // close descriptions; syncState sets the icon to match the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                mToolbar, R.string.app_name, R.string.app_name);
        mDrawerLayout.setDrawerListener(toggle);
        toggle.syncState();
    }

    /**
     * Builds three new fragments on each call; the Random page differs from an ordinary
     * MemeListFragment only by isRandomPage = true in its arguments.
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

        Bundle bundle = new Bundle();

        mMemeTabFragment = new MemeTabFragment();
        mWallpaperTabFragment = new WallpaperTabFragment();
        mRandomFragment = new MemeListFragment();

        bundle.putBoolean("isRandomPage", true);
        mRandomFragment.setArguments(bundle);

        // This add order defines page positions 0, 1 and 2 and must match the bottom bar items.
        adapter.addFragment(mMemeTabFragment);
        adapter.addFragment(mRandomFragment);
        adapter.addFragment(mWallpaperTabFragment);

        viewPager.setAdapter(adapter);
    }

    /**
     * Serves a fixed list of prebuilt fragment instances; getItem returns the instance at the
     * position rather than creating one, so the list must be filled before setAdapter.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();

        ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        void addFragment(Fragment fragment) {
            mFragmentList.add(fragment);
        }
    }

    /**
     * Every path ends by finishing this screen and opening LoginActivity with logout = true; the
     * server logout runs only when a user is stored, and its failure still completes the local
     * logout.
     */
    public void logout() {
        MessageHelper.showToast(getApplicationContext(), "Logging out");

        final Intent i = new Intent(getApplicationContext(), LoginActivity.class);
        i.putExtra("logout", true);

        if (ObjectHolder.getInstance().getUser() != null) {
            Backendless.UserService.logout(new AsyncCallback<Void>() {
                @Override
                public void handleResponse(Void response) {
                    finish();
                    startActivity(i);
                }

                @Override
                public void handleFault(BackendlessFault fault) {
                    finish();
                    startActivity(i);
                }
            });
        }
        else {
            finish();
            startActivity(i);
        }
    }

    /**
     * Does nothing for guests. A user counts as banned if the server property is 1 or the
     * app_banned key exists at all, whatever its value. Example: once a server ban has written the
     * key, clearing the server flag later still leads the next launch to set banned = 1 and push
     * it back.
     */
    private void checkIfUserBanned() {
        if (ObjectHolder.getInstance().getUser() != null) {
            final BackendlessUser user = ObjectHolder.getInstance().getUser();

            // A ban is remembered locally and pushed back to the server
            if ((int) user.getProperty("banned") == 1 || mSharedPref.contains("app_banned")) {
                mEditor = mSharedPref.edit();
                mEditor.putString("app_banned", "true");
                mEditor.commit();

                user.setProperty("banned", 1);
                Backendless.UserService.update(user, new AsyncCallback<BackendlessUser>() {
                    @Override
                    public void handleResponse(final BackendlessUser response) {
                        // Stores the server's copy of the user so later reads from ObjectHolder
                        // see banned = 1.
                        ObjectHolder.getInstance().setUser(response);
                    }

                    @Override
                    public void handleFault(final BackendlessFault fault) {
                        MessageHelper.showToast(getApplicationContext(), fault.getMessage());
                    }
                });
            }
        }
    }

    // Asks for a review on the fifth launch
    private void noticeMeSenpai() {
        // Trace: with no key the count starts at 0, and launches one to five save 1, 2, 3, 4 and
        // 5. On the fifth launch launch_count reads 4, so the dialog shows and 5 is saved; from
        // then on it reads 5, so neither the dialog nor the increment runs again.
        int launch_count = 0;

        if (mSharedPref.contains("login_count")) {
            launch_count = mSharedPref.getInt("login_count", 0);
        }

        if (launch_count == 4) {
            new MaterialDialog.Builder(mActivity)
                    .title("Notice Me Senpai")
                    .content("Senpai...would you please leave us a review and share the love...Arigatou")
                    .positiveText("Noticed")
                    .negativeText("No Thanks")
                    .onPositive((dialog, which) -> {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=com.norlazo.animeme&hl=en")));
                    })
                    .onNegative((dialog, which) -> {
                        dialog.dismiss();
                    })
                    .show();
        }

        if (launch_count < 5) {
            mEditor = mSharedPref.edit();
            mEditor.putInt("login_count", ++launch_count);
            mEditor.commit();
        }
    }

    /**
     * Queries the message records with empty query arguments and reads only the first; its totals
     * are cached in ObjectHolder and its version is compared with Constants.VERSION. Example: a
     * stored version 12 against a local 11 shows the update dialog, while an equal or lower
     * version shows nothing.
     */
    private void getMessage() {
        Backendless.Persistence.of(MemeMessage.class)
                .find(BackendlessHelper.setUpQuery("", ""), new AsyncCallback<BackendlessCollection<MemeMessage>>() {
            @Override
            public void handleResponse(final BackendlessCollection<MemeMessage> response) {
                MemeMessage msg = response.getCurrentPage().get(0);
                ObjectHolder.getInstance().setTotalMeme(msg.getTotalMeme());
                ObjectHolder.getInstance().setTotalTemplate(msg.getTotalTemplate());

                if (msg.getVersion() > Constants.VERSION) {
                    MessageHelper.showNormalDialog(
                            mActivity,
                            "Update Available",
                            "New update is available");
                }
            }

            @Override
            public void handleFault(final BackendlessFault fault) {
                // Any query failure closes the whole app, so startup depends on this request
                // succeeding.
                ActivityCompat.finishAffinity(mActivity);
                System.exit(0);
            }
        });
    }

    /**
     * Expects a logged-in user in ObjectHolder. Single quotes in the name are doubled before it
     * goes into the where clause; for a'b the clause becomes receiver = 'a''b' AND receiverDisplay
     * = True.
     */
    public void getMailCount(final MenuItem mailMenuItem) {
        String username = ObjectHolder.getInstance().getUser().getProperty("username").toString();
        String whereClause = "receiver = " + "'" + username.replace("'", "''") + "'";

        Backendless.Persistence.of(Mail.class)
                .find(BackendlessHelper.setUpQuery("", whereClause + " AND receiverDisplay = True"), new AsyncCallback<BackendlessCollection<Mail>>() {
            @Override
            public void handleResponse(final BackendlessCollection<Mail> response) {
                // Uses the server-side total rather than the page size, so 3 matching mails give
                // the title Mail (3); with zero matches the title is left as it was.
                if (response.getTotalObjects() > 0) {
                    mailMenuItem.setTitle("Mail (" + response.getTotalObjects() + ")");
                }
            }

            @Override
            public void handleFault(final BackendlessFault fault) {
                MessageHelper.showToast(getApplicationContext(), "Unable to retrieve mails");
            }
        });
    }

    @Override
    public void onResume() {
        // Any exception thrown by the superclass resume closes every activity in the task and ends
        // the process.
        try {
            super.onResume();
        }
        catch (Exception e) {
            ActivityCompat.finishAffinity(this);
            System.exit(0);
        }
    }

    @Override
    public void onBackPressed() {
        // Second press within the window: if the exit ad is ready it is shown and the app closes
        // from its onAdClosed listener; otherwise the screen finishes and the process exits at
        // once.
        if (doubleBackToExitPressedOnce) {
            if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
                return;
            } else {
                super.onBackPressed();
                System.exit(0);
            }
        }

        // A first press, or one after the window has lapsed, arms the flag and tells the user to
        // press again.
        this.doubleBackToExitPressedOnce = true;
        MessageHelper.showToast(this, "Press back button again to exit");

        // Clears the flag 2000 ms later, so two presses more than two seconds apart each count as
        // a first press.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }
}
