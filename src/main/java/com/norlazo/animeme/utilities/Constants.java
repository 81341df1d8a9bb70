/*
 * Shared constants: argument keys, fragment name strings, the shared-preferences file and its
 * keys, Backendless connection settings, network error text, app identity and ad unit identifiers.
 * Every member is a static final value, and none is computed.
 */
package com.norlazo.animeme.utilities;

public class Constants {
    /**
     * Key strings; writer and reader must agree on the string values, not on the constant names.
     */
    public static final String TAB_TITLE_KEY = "tabTitleKey";
    public static final String WHERE_CLAUSE_KEY = "whereClause";
    public static final String IMAGE_URL_KEY = "imageUrl";

    public static final String DISPLAY_OPTION_KEY = "displayOption";
    public static final String IS_THREAD_COMMENT_PAGE_KEY = "isThreadCommentPage";
    public static final String IS_COLLECTION_PAGE_KEY = "isCollectionPage";
    public static final String IS_RANDOM_PAGE_KEY = "isRandomPage";
    public static final String IS_LOAD_ADS_KEY = "isLoadAds";
    public static final String SORT_BY = "sortBy";
    /**
     * Fragment name strings; each value is the CamelCase form of its constant's name, such as
     * MemeListFragment.
     */
    public static final String MEME_LIST_FRAGMENT_NAME = "MemeListFragment";
    public static final String SEARCH_FRAGMENT_NAME = "SearchFragment";
    public static final String DISPLAY_MEME_FRAGMENT_NAME = "DisplayMemeFragment";
    public static final String CREATE_MEME_FRAGMENT_NAME = "CreateMemeFragment";
    public static final String DISPLAY_FULL_MEME_FRAGMENT_NAME = "DisplayFullMemeFragment";
    public static final String COMMENT_FRAGMENT_NAME = "CommentFragment";
    public static final String WALLPAPER_LIST_FRAGMENT_NAME = "WallpaperListFragment";
    public static final String MY_ACCOUNT_FRAGMENT_NAME = "MyAccountFragment";
    public static final String FEEDBACK_FRAGMENT_NAME = "FeedbackFragment";
    public static final String MAIL_LIST_FRAGMENT_NAME = "MailListFragment";
    public static final String SENT_MAIL_LIST_FRAGMENT_NAME = "SentMailListFragment";
    public static final String DISPLAY_USER_FRAGMENT_NAME = "DisplayUserFragment";
    public static final String USER_LIST_FRAGMENT_NAME = "UserListFragment";
    public static final String BLACK_LIST_FRAGMENT_NAME = "BlackListFragment";
    public static final String COLLECTION_MEME_LIST_FRAGMENT_NAME = "CollectionMemeListFragment";
    public static final String COLLECTION_WALLPAPER_LIST_FRAGMENT_NAME = "CollectionWallpaperListFragment";
    public static final String FORUM_LIST_FRAGMENT_NAME = "ForumListFragment";
    public static final String TEMPLATE_FRAGMENT_NAME = "TemplateFragment";
    public static final String REPORT_FRAGMENT_NAME = "ReportFragment";

    /**
     * Shared-preferences file name, plus keys for a login username, password, banned flag and
     * login count.
     */
    public static final String SHARE_PREF_FILE_NAME = "com.animeme";
    public static final String SHARE_PREF_USERNAME_KEY = "app_username";
    public static final String SHARE_PREF_PASSWORD_KEY = "app_password";
    public static final String SHARE_PREF_BANNED_KEY = "app_banned";
    public static final String SHARE_PREF_LOGIN_COUNT_KEY = "login_count";


    /**
     * Backendless application id, secret key and server URL.
     */
    public static final String BACKENDLESS_APPLICATION_ID = "YOUR_BACKENDLESS_APPLICATION_ID";
    public static final String BACKENDLESS_SECRET_KEY = "YOUR_BACKENDLESS_SECRET_KEY";
    public static final String BACKENDLESS_SERVER_URL = "http://203.0.113.10/api";

    /**
     * A lowercase host-resolution phrase, paired with a user-facing hint about the internet
     * connection.
     */
    public static final String NO_INTERNET = "unable to resolve host";
    public static final String NO_INTERNET_MESSAGE = "Please check your internet connection";
    public static final String APP_VERSION = "v1";
    /**
     * Also used as the SQLite database name in DBHelper, so changing it makes the app open a
     * different database file.
     */
    public static final String APP_NAME = "Animeme";
    public static final String LOGOUT_KEY = "logout";
    /**
     * An int, separate from the string APP_VERSION.
     */
    public static final int VERSION = 7;
    /**
     * Differs from TAB_TITLE_KEY only in letter case and holds a different value, so the two keys
     * cannot be swapped.
     */
    public static final String Tab_TITLE_KEY = "AppTitle";

    /**
     * Ad application, banner and interstitial unit identifiers.
     */
    public static final String APP_ADS_ID = "YOUR_ADMOB_APP_ID";
    public static final String BANNER_ADS_ID = "YOUR_ADMOB_BANNER_UNIT_ID";
    public static final String INTERSTITIAL_ADS_ID = "YOUR_ADMOB_INTERSTITIAL_UNIT_ID";


}
