/*
 * Creates a fresh view fragment for a given name and can fill its arguments with filter and sort
 * options. The single static call first picks the class by comparing the name, then fills a Bundle
 * with at most one page-mode key plus the where clause. The Bundle is attached only when at least
 * one option is set.
 */
package com.norlazo.animeme.utilities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.norlazo.animeme.view.BlackListFragment;
import com.norlazo.animeme.view.CollectionMemeListFragment;
import com.norlazo.animeme.view.CollectionWallpaperListFragment;
import com.norlazo.animeme.view.CommentFragment;
import com.norlazo.animeme.view.CreateMemeFragment;
import com.norlazo.animeme.view.DisplayFullMemeFragment;
import com.norlazo.animeme.view.DisplayMemeFragment;
import com.norlazo.animeme.view.DisplayUserFragment;
import com.norlazo.animeme.view.FeedbackFragment;
import com.norlazo.animeme.view.ForumListFragment;
import com.norlazo.animeme.view.MailListFragment;
import com.norlazo.animeme.view.MemeListFragment;
import com.norlazo.animeme.view.MyAccountFragment;
import com.norlazo.animeme.view.ReportFragment;
import com.norlazo.animeme.view.SearchFragment;
import com.norlazo.animeme.view.SentMailListFragment;
import com.norlazo.animeme.view.TemplateFragment;
import com.norlazo.animeme.view.UserListFragment;
import com.norlazo.animeme.view.WallpaperListFragment;

public class FragmentHelper {


    /**
     * fragmentName and where are always dereferenced, so a null for either throws a
     * NullPointerException. sortBy is read only when neither page flag is set, or when where is
     * empty. Every call returns a new instance.
     */
    public static Fragment getFragmentByName(String fragmentName,String where,String sortBy,boolean isCollectionPage,boolean isRandomPage) {
        Fragment fragment;
        Bundle bundle = new Bundle();
        // Names are compared exactly and case-sensitively against the simple class names, so
        // "commentFragment" matches no branch.
        if (fragmentName.equals("CommentFragment")) {
            fragment = new CommentFragment();
        } else if (fragmentName.equals("MailListFragment")) {
            fragment = new MailListFragment();
        } else if (fragmentName.equals("SentMailListFragment")) {
            fragment = new SentMailListFragment();
        } else if (fragmentName.equals("ForumListFragment")) {
            fragment = new ForumListFragment();
        } else if (fragmentName.equals("FeedbackFragment")) {
            fragment = new FeedbackFragment();
        } else if (fragmentName.equals("ReportFragment")) {
            fragment = new ReportFragment();
        } else if (fragmentName.equals("MyAccountFragment")) {
            fragment = new MyAccountFragment();
        } else if (fragmentName.equals("MemeListFragment")) {
            fragment = new MemeListFragment();
        } else if (fragmentName.equals("CreateMemeFragment")) {
            fragment = new CreateMemeFragment();
        } else if (fragmentName.equals("DisplayMemeFragment")) {
            fragment = new DisplayMemeFragment();
        } else if (fragmentName.equals("CollectionMemeListFragment")) {
            fragment = new CollectionMemeListFragment();
        } else if (fragmentName.equals("SearchFragment")) {
            fragment = new SearchFragment();
        } else if (fragmentName.equals("BlackListFragment")) {
            fragment = new BlackListFragment();
        } else if (fragmentName.equals("UserListFragment")) {
            fragment = new UserListFragment();
        } else if (fragmentName.equals("DisplayUserFragment")) {
            fragment = new DisplayUserFragment();
        } else if (fragmentName.equals("WallpaperListFragment")) {
            fragment = new WallpaperListFragment();
        } else if (fragmentName.equals("CollectionWallpaperListFragment")) {
            fragment = new CollectionWallpaperListFragment();
        } else if (fragmentName.equals("TemplateFragment")) {
            fragment = new TemplateFragment();
        } else if (fragmentName.equals("DisplayFullMemeFragment")) {
            fragment = new DisplayFullMemeFragment();
        } else {
            // Any unmatched name, including an empty one, falls back to the same account fragment
            // that "MyAccountFragment" yields.
            fragment = new MyAccountFragment();
        }

        // The three page options exclude each other with a fixed priority: collection, then
        // random, then sort. For example, isCollectionPage=true, isRandomPage=true and
        // sortBy="date" store only isCollectionPage. sortBy reaches the bundle only when both
        // flags are false.
        if (isCollectionPage)
            bundle.putBoolean("isCollectionPage", true);
        else if (isRandomPage)
            bundle.putBoolean("isRandomPage", true);
        else if (!sortBy.isEmpty())
            bundle.putString("sortBy", sortBy);

        // Once any option is set, whereClause is always stored, even as an empty string. With
        // where="", sortBy="" and both flags false, the fragment gets no arguments at all.
        if(!where.isEmpty() || !sortBy.isEmpty() || isCollectionPage || isRandomPage) {
            bundle.putString("whereClause", where);
            fragment.setArguments(bundle);
        }

        return fragment;

    }
}
