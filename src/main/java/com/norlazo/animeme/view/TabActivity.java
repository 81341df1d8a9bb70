/*
 * Shows a tabbed screen with one tab for each SetupFragmentData entry stored in ObjectHolder;
 * FragmentHelper builds each page's fragment from the entry's fragment name, where clause and sort
 * order. The toolbar title comes from the "AppTitle" extra, falling back to "Animeme", and the
 * new-mail menu appears only when a tab is titled "Inbox". The list must be stored in ObjectHolder
 * before this activity starts.
 */
package com.norlazo.animeme.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.norlazo.animeme.R;
import com.norlazo.animeme.model.ObjectHolder;
import com.norlazo.animeme.model.SetupFragmentData;
import com.norlazo.animeme.utilities.FragmentHelper;

import java.util.List;

public class TabActivity extends AppCompatActivity {
	private List<SetupFragmentData> setupFragmentDataList;
	public TabLayout tabLayout;
	public ViewPager viewPager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The list is read once here and used for the tab count, titles and fragments; a null list
		// would fail at size().
		setupFragmentDataList = ObjectHolder.getInstance().getSetupFragmentDataList();
		setContentView(R.layout.tab_layout);
		Intent intent = getIntent();

		//Set up toolbar
		if (getSupportActionBar() != null){
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		// An intent without extras makes getExtras() return null, and the exception that follows
		// is caught to set the default title.
		try{
			getSupportActionBar().setTitle(intent.getExtras().getString("AppTitle"));
		} catch (NullPointerException e){
			getSupportActionBar().setTitle("Animeme");
		}

		tabLayout = (TabLayout) findViewById(R.id.tabs);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		// A limit equal to the tab count keeps every page's fragment alive, so switching tabs does
		// not rebuild them.
		viewPager.setOffscreenPageLimit(setupFragmentDataList.size());
		viewPager.setAdapter(new MyAdapter(getSupportFragmentManager()));
		// Posted to the tab layout's queue, so the tabs are linked to the pager after onCreate has
		// returned.
		tabLayout.post(new Runnable() {
			@Override
			public void run() {
				tabLayout.setupWithViewPager(viewPager);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		for (SetupFragmentData fg : setupFragmentDataList) {
			//All tab include mail section will have inbox in them
			if (fg.getTitle().equals("Inbox")) {
				MenuInflater inflater = getMenuInflater();
				inflater.inflate(R.menu.menu_mail, menu);
				// Stops at the first "Inbox" tab, so the menu is inflated at most once.
				break;
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id){
			case R.id.menu_mail_new:
				Intent newMail = new Intent(this, MailActivity.class);
				startActivity(newMail);
				return true;

			//Do nothing and back to the previous Activity
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private class MyAdapter extends FragmentPagerAdapter {
		private MyAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// The pager calls this when it needs a page, and a new fragment is built from that
			// page's entry.
			SetupFragmentData currentSetupFragment = setupFragmentDataList.get(position);
			return FragmentHelper.getFragmentByName(currentSetupFragment.getFragmentName(), currentSetupFragment.getWhereClause(), currentSetupFragment.getSortBy(), currentSetupFragment.isCollectionPage(), currentSetupFragment.isRandomPage());
		}

		@Override
		public int getCount() {
			return setupFragmentDataList.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return setupFragmentDataList.get(position).getTitle();
		}
	}
}
