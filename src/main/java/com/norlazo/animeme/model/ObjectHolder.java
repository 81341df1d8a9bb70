/*
 * Process-wide singleton holding state that screens pass to one another: the current and searched
 * Backendless users, the selected meme and thread, a list of page setup data, comment-mode flags,
 * counters, a report text and URLs. getInstance creates it lazily. emptyInstance drops it, so the
 * next getInstance starts again from the field defaults. setInstance swaps in any object. Nearly
 * every member is a plain getter or setter; isLoadAds is the one derived value, combining the ad
 * flag with openCount.
 */
package com.norlazo.animeme.model;

import com.backendless.Backendless;
import com.backendless.BackendlessUser;

import java.util.ArrayList;
import java.util.List;

public class ObjectHolder {

    /**
     * Starts as an empty mutable list; the setter stores the reference it is given, so the holder
     * and the caller share that list.
     */
    private List<SetupFragmentData> setupFragmentDataList = new ArrayList<>();
    private String URL;
    private String postCommentId = "";
    private BackendlessUser searchUser;
    private Meme meme;
    private Thread thread;
    /**
     * Read from the Backendless user service once, when the instance is built; a later login or
     * logout shows here only after setUser, or after emptyInstance followed by getInstance.
     */
    private BackendlessUser user = Backendless.UserService.CurrentUser();
    /**
     * openCount starts at -1, which keeps isLoadAds false until the count is set to a multiple of
     * ten; both totals start at 1500 until replaced.
     */
    private int totalMeme = 1500, totalTemplate = 1500, openCount = -1;
    private boolean createdThread = false, refreshMemeList = false, isMemeComment = false, isWallpaperComment = false, isReplyComment = false,
            startCreateMemeFragment = false, loadAds = true;
    private String reportContent, templateUrl;

    private static ObjectHolder instance;

    private ObjectHolder() {
    }


    /**
     * Builds the holder on the first call or after emptyInstance, and otherwise returns the same
     * object, so every reader sees one set of fields.
     */
    public static ObjectHolder getInstance() {
        if (instance == null) {
            instance = new ObjectHolder();
        }
        return instance;
    }

    /**
     * Nulling the reference discards all held state; the next getInstance constructs a fresh
     * holder and re-reads the current user.
     */
    public static void emptyInstance() {
        if (instance != null) {
            instance = null;
        }
    }

    public boolean isReplyComment() {
        return isReplyComment;
    }

    public void setReplyComment(boolean replyComment) {
        isReplyComment = replyComment;
    }

    public int getOpenCount() {
        return openCount;
    }

    public void setOpenCount(int openCount) {
        this.openCount = openCount;
    }

    public int getTotalTemplate() {
        return totalTemplate;
    }

    public void setTotalTemplate(int totalTemplate) {
        this.totalTemplate = totalTemplate;
    }

    public int getTotalMeme() {
        return totalMeme;
    }

    public void setTotalMeme(int totalMeme) {
        this.totalMeme = totalMeme;
    }

    public boolean isStartCreateMemeFragment() {
        return startCreateMemeFragment;
    }

    public void setStartCreateMemeFragment(boolean startCreateMemeFragment) {
        this.startCreateMemeFragment = startCreateMemeFragment;
    }

    public String getTemplateUrl() {
        return templateUrl;
    }

    public void setTemplateUrl(String templateUrl) {
        this.templateUrl = templateUrl;
    }

    /**
     * True only when loadAds is set and openCount is a multiple of ten. Java's remainder keeps the
     * sign, so the default -1 gives -1 and false, while 0, 10, 20 or -10 give 0 and true if
     * loadAds holds.
     */
    public boolean isLoadAds() {
        if (loadAds && openCount % 10 == 0) {
            return true;
        } else {
            return false;
        }
    }

    public void setLoadAds(boolean loadAds) {
        this.loadAds = loadAds;
    }

    public boolean isMemeComment() {
        return isMemeComment;
    }

    public void setMemeComment(boolean memeComment) {
        isMemeComment = memeComment;
    }

    public boolean isWallpaperComment() {
        return isWallpaperComment;
    }

    public void setWallpaperComment(boolean wallpaperComment) {
        isWallpaperComment = wallpaperComment;
    }

    /**
     * Replaces the shared instance outright; passing null has the same effect as emptyInstance.
     */
    public static void setInstance(ObjectHolder instance) {
        ObjectHolder.instance = instance;
    }

    public BackendlessUser getSearchUser() {
        return searchUser;
    }

    public void setSearchUser(BackendlessUser searchUser) {
        this.searchUser = searchUser;
    }

    public Meme getMeme() {
        return meme;
    }

    public void setMeme(Meme meme) {
        this.meme = meme;
    }

    public boolean isRefreshMemeList() {
        return refreshMemeList;
    }

    public void setRefreshMemeList(boolean refreshMemeList) {
        this.refreshMemeList = refreshMemeList;
    }

    public boolean isCreatedThread() {
        return createdThread;
    }

    public String getReportContent() {
        return reportContent;
    }

    public void setReportContent(String reportContent) {
        this.reportContent = reportContent;
    }

    public void setCreatedThread(boolean createdThread) {
        this.createdThread = createdThread;
    }


    public Thread getThread() {
        return thread;
    }

    public void setThread(Thread thread) {
        this.thread = thread;
    }

    public String getPostCommentId() {
        return postCommentId;
    }

    public void setPostCommentId(String postCommentId) {
        this.postCommentId = postCommentId;
    }

    public List<SetupFragmentData> getSetupFragmentDataList() {
        return setupFragmentDataList;
    }

    public void setSetupFragmentDataList(List<SetupFragmentData> setupFragmentDataList) {
        this.setupFragmentDataList = setupFragmentDataList;
    }

    public String getURL() {
        return URL;
    }

    public void setURL(String URL) {
        this.URL = URL;
    }

    public BackendlessUser getUser() {
        return user;
    }

    public void setUser(BackendlessUser user) {
        this.user = user;
    }
}
