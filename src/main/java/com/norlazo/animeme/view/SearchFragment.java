/*
 * Builds the search screen, where the user picks a category (memes, wallpapers, forum threads or
 * users) and types search text. The category choice sets searchPage, which picks the branch in
 * searchAction that turns the inputs into a Backendless where clause and sort order. The result is
 * stored as a one-entry SetupFragmentData list in the ObjectHolder singleton, and then
 * SingleActivity is started. In the background, a query fills a row of popular tags, and tapping
 * one of them runs a fixed meme-tag search through the same hand-off.
 */
package com.norlazo.animeme.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.backendless.Backendless;
import com.backendless.BackendlessCollection;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.norlazo.animeme.R;
import com.norlazo.animeme.model.MemeMessage;
import com.norlazo.animeme.model.ObjectHolder;
import com.norlazo.animeme.model.SetupFragmentData;
import com.norlazo.animeme.utilities.BackendlessHelper;
import com.norlazo.animeme.utilities.MessageHelper;
import com.norlazo.animeme.utilities.Validation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchFragment extends Fragment{
	
	private EditText memeEditText;
	private EditText userEditText;
	private EditText wallpaperEditText;
	private Button searchButton;
	private RadioGroup searchCategoryRadioGroup;
	private LinearLayout searchMemeCategoryContainer;
	private LinearLayout searchWallpaperCategoryContainer;
	private LinearLayout searchThreadCategoryContainer;
	private LinearLayout searchUserCategoryContainer;
	private Switch mGifSwitch;
	private Switch mVideoSwitch;
	
    private List<String> popularTags;
    /**
     * Holds the name of the list fragment that shows results, and selects the branch in
     * searchAction; only the category radio group changes it.
     */
    private String searchPage = "MemeListFragment";

	private ArrayList<TextView> searchPopularTags = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.search_fragment, container, false);
		initUi(view);
		return view;
	}

	private void initUi(final View view) {

	    memeEditText = (EditText) view.findViewById(R.id.search_meme_tag);
        // Pressing the keyboard's search action runs the same search as the button (the wallpaper
        // and user fields below do the same); returning true consumes the action, and any other
        // action falls through to default handling.
        memeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchAction(view);
                    return true;
                }
                return false;
            }
        });

		mGifSwitch = (Switch) view.findViewById(R.id.search_meme_switch_button);
		mVideoSwitch = (Switch) view.findViewById(R.id.search_video_meme_switch_button);


        wallpaperEditText = (EditText) view.findViewById(R.id.search_wallpaper_tag);
        wallpaperEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchAction(view);
                    return true;
                }
                return false;
            }
        });

        userEditText = (EditText) view.findViewById(R.id.search_user_username);
        userEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchAction(view);
                    return true;
                }
                return false;
            }
        });
        searchButton = (Button) view.findViewById(R.id.search_search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchAction(view);
            }
        });


		// Only one of these four containers is visible at a time; the category listener hides all
		// of them and then shows the one for the checked button.
		searchMemeCategoryContainer = (LinearLayout) view.findViewById(R.id.search_meme_container);
        searchWallpaperCategoryContainer = (LinearLayout) view.findViewById(R.id.search_wallpaper_container);
        searchThreadCategoryContainer = (LinearLayout) view.findViewById(R.id.search_thread_container);
        searchUserCategoryContainer = (LinearLayout) view.findViewById(R.id.search_user_container);

        searchCategoryRadioGroup = (RadioGroup) view.findViewById(R.id.search_category);
		// Checked before the listener is attached, so no callback runs here; searchPage already
		// starts as "MemeListFragment", which matches this choice.
		searchCategoryRadioGroup.check(R.id.search_meme_category);
		searchCategoryRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				hideAllContainer();
				switch (checkedId) {
					case R.id.search_meme_category:
						searchPage = "MemeListFragment";
                        searchMemeCategoryContainer.setVisibility(View.VISIBLE);
                        break;
                    case R.id.search_wallpaper_category:
                        searchPage = "WallpaperListFragment";
                        searchWallpaperCategoryContainer.setVisibility(View.VISIBLE);
                        break;
					case R.id.search_thread_category:
						searchPage = "ForumListFragment";
						searchThreadCategoryContainer.setVisibility(View.VISIBLE);
						break;
					case R.id.search_user_category:
                        searchPage = "UserListFragment";
						searchUserCategoryContainer.setVisibility(View.VISIBLE);
						break;
				}
			}
		});

        //popular tags from the first MemeMessage row, each one searches on tap
        final LinearLayout popularTagContainer = (LinearLayout) view.findViewById(R.id.search_popular_tag_container);
        // The find runs asynchronously, so the tag views are added after onCreateView has already
        // returned the layout.
        Backendless.Persistence.of(MemeMessage.class).find(BackendlessHelper.setUpQuery("", ""), new AsyncCallback<BackendlessCollection<MemeMessage>>() {
            @Override
            public void handleResponse(BackendlessCollection<MemeMessage> response) {
                // Splitting on commas keeps surrounding spaces: "naruto, bleach" yields "naruto"
                // and " bleach", and each becomes its own tappable TextView.
                popularTags = Arrays.asList(response.getCurrentPage().get(0).getPopularTags().split(","));
                for (final String tag : popularTags) {
                    TextView tagView = new TextView(getActivity());
                    tagView.setText(tag);
                    tagView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            searchPopularTag(tag);
                        }
                    });
                    popularTagContainer.addView(tagView);
                }
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                MessageHelper.showToast(getActivity(), fault.getMessage());
            }
        });
	}

	//hide category container
    private void hideAllContainer() {
        searchMemeCategoryContainer.setVisibility(View.GONE);
        searchWallpaperCategoryContainer.setVisibility(View.GONE);
        searchThreadCategoryContainer.setVisibility(View.GONE);
        searchUserCategoryContainer.setVisibility(View.GONE);
    }

	private void searchPopularTag(String wantedTag) {
		String tag = escapeQuotes(wantedTag);
		// Matches only the three tag columns and ignores the current category and the GIF and
		// video switches; results always go to the meme list, newest first.
		String whereClause = "(tagOne LIKE '%" + tag + "%' OR tagTwo LIKE '%" + tag + "%' OR tagThree LIKE '%" + tag + "%') AND display = true AND deleted = false";
		List<SetupFragmentData> setupFragmentDataList = new ArrayList<>();
		setupFragmentDataList.add(new SetupFragmentData("Search Result", "MemeListFragment", whereClause, "created DESC"));
		ObjectHolder.getInstance().setSetupFragmentDataList(setupFragmentDataList);
		Intent intent = new Intent(getActivity(), SingleActivity.class);
		startActivity(intent);
	}

	//Double single quotes so user input cannot break out of the quoted literal
	private static String escapeQuotes(String input) {
		// For example, the tag it's becomes it''s, which SQL reads as one literal quote inside the
		// string.
		return input.replace("'", "''");
	}

	//Search Action
	public void searchAction(View v) {
		// v must be the inflated search layout, because every field is looked up by id from it;
		// all the listeners in initUi pass that root view, not the view that was clicked.
		StringBuilder whereClause = new StringBuilder();
		String sortBy = "created DESC";
        //if which search
        if (searchPage.equals("MemeListFragment")) {
            //pull out the string to search
            String searchMemeTag = escapeQuotes(((EditText) v.findViewById(R.id.search_meme_tag)).getText().toString().trim());
            // An empty meme search adds no text condition, so only the display, deleted and switch
            // filters apply.
            if (!searchMemeTag.trim().isEmpty()) {
                whereClause.append("(topText LIKE " + " '%" + searchMemeTag + "%' OR botText LIKE  '%" + searchMemeTag + "%' OR description LIKE '%" + searchMemeTag + "%' OR tagOne LIKE '%" + searchMemeTag + "%' OR tagTwo LIKE '%" + searchMemeTag + "%' OR tagThree LIKE '%" + searchMemeTag + "%' OR otherTag LIKE '%" + searchMemeTag + "%') AND ");
            }
            // Every part here ends in "AND" so the final cut of four characters always removes a
            // dangling conjunction.
            whereClause.append("display = true AND deleted = false AND");

            // The two switches stack: with both on, a result needs a memeUrl ending in .gif and
            // also type 3.
            if(mGifSwitch.isChecked()) {
            	whereClause.append(" memeUrl LIKE '%.gif' AND");
			}

			if (mVideoSwitch.isChecked()) {
				whereClause.append(" type = 3 AND");
			}
            //wallpaper search
        } else if (searchPage.equals("WallpaperListFragment")) {
            String wallpaperTag = escapeQuotes(((EditText) v.findViewById(R.id.search_wallpaper_tag)).getText().toString().trim());
            if (!wallpaperTag.trim().isEmpty()) {
                whereClause.append("(tagOne LIKE '%" + wallpaperTag + "%' OR tagTwo LIKE '%" + wallpaperTag + "%' OR tagThree LIKE '%" + wallpaperTag + "%'OR otherTag LIKE '%" + wallpaperTag + "%') AND ");
            }
            // As in the meme branch, the clause ends in "AND" even when the tag is empty.
            whereClause.append("display = true AND deleted = false AND");
            //thread search
        } else if (searchPage.equals("ForumListFragment")) {
            // If both thread fields are empty the clause stays empty, and the forum list applies
            // only its own fixed filter.
            String threadTitle = escapeQuotes(((EditText) v.findViewById(R.id.search_thread_title)).getText().toString().trim());
            String threadCreator = escapeQuotes(((EditText) v.findViewById(R.id.search_thread_owner)).getText().toString().trim());
            if (!threadTitle.trim().isEmpty()) {
                whereClause.append("title LIKE '%" + threadTitle + "%' AND ");
            }
            if (!threadCreator.trim().isEmpty()) {
                whereClause.append("creator LIKE '%" + threadCreator + "%' AND ");
            }
            // Threads are listed by last update time instead of creation time.
            sortBy = "updateThreadTime DESC";

            //user name search
        } else {
            String username = ((EditText) v.findViewById(R.id.search_user_username)).getText().toString().trim();
            // The condition is appended before validation; when validation fails, the method
            // returns and this clause is thrown away.
            whereClause.append("username LIKE '%" + escapeQuotes(username.trim()) + "%' AND ");
            //check against valid username
            if(!Validation.isInputValid(username, 3, 25)){
                String error = Validation.inputInvalidMessage("Username", username, false, 3, 25);
                MessageHelper.showToast(getActivity(), error);
                return;
            }
            // Users are ordered by username rather than by creation time.
            sortBy = "username";
        }
        //consolidate query, dropping the trailing " AND"
		String query = whereClause.toString();
		// Example: "display = true AND deleted = false AND" becomes "display = true AND deleted =
		// false". "title LIKE '%x%' AND " becomes "title LIKE '%x%' " with a trailing space. An
		// empty clause is skipped, because substring with a negative end index would throw.
		if (!query.trim().isEmpty()) {
			query = query.substring(0, query.length() - 4);
		}
		// The query goes through the ObjectHolder singleton, not intent extras, so it replaces
		// whatever list was stored there before.
		List<SetupFragmentData> setupFragmentDataList = new ArrayList<>();
		setupFragmentDataList.add(new SetupFragmentData("Search Result", searchPage, query, sortBy));
		ObjectHolder.getInstance().setSetupFragmentDataList(setupFragmentDataList);
		Intent intent = new Intent(getActivity(), SingleActivity.class);
		startActivity(intent);
	}

}
