/*
 * Shows one channel's EPG schedule as swipeable day pages. onCreate first resolves the source and
 * channel, either by looking up a tvprogram_channels row by "id" or directly from the "id_source"
 * and "id_channel" extras. It then queries tvprogram_program for each local day that has
 * programmes and fills the parallel lists dates and weekdays. DayPagerAdapter turns each index of
 * those lists into a tab title and a ProgramFragments page, so both lists are filled before the
 * adapter is attached. The pager opens on today's page when there is one.
 */
package com.seltelor.ipts;

import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ActivityEPGChannel extends AppCompatActivity {

	/**
	 * This pattern matches the '%d.%m.%Y' strftime output used below, so today's date can be
	 * compared with the query's dates as plain strings.
	 */
	static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
	Long sourceId; 
	String channelId;
	int shift;
	
	ArrayList<String> dates;
	ArrayList<Integer> weekdays;
	int currentPage;

	ViewPager viewPager;
	PagerAdapter pagerAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LazyIPTVApplication.getInstance().getSettings().applyTheme(this);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_program_channel);
		
		Bundle e = getIntent().getExtras();		
		if (e.containsKey("id")) { 
			Cursor c = LazyIPTVApplication.getInstance().getProgramManager().database.rawQuery(
				"SELECT id_source, id_channel FROM tvprogram_channels WHERE _id=" + e.getLong("id"),
				 null);		
			if (c.moveToFirst()) {
				sourceId = c.getLong(0);
				channelId = c.getString(1);
			} else {
				sourceId = 0L;
				channelId = "";
			}
			c.close();		
		} else {
			sourceId = e.getLong("id_source");
			channelId = e.getString("id_channel");			
		}
		
		if (e.containsKey("shift")) {
			shift = e.getInt("shift");
		} else {
			shift = 0;
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null)  {
			setSupportActionBar(toolbar);
			ViewHelper.applyFontByStyle(toolbar.getRootView(), 'r');
		}		
		
		ActionBar ab = getSupportActionBar();		
		ab.setTitle(LazyIPTVApplication.getInstance().getProgramManager().getChannelName(sourceId, channelId));
		ab.setSubtitle(getResources().getString(R.string.source) + LazyIPTVApplication.getInstance().getProgramManager().getSourceName(sourceId));
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		
		if (savedInstanceState != null) 
			currentPage = savedInstanceState.getInt("cur_page");
		else
			currentPage = 0;		

		dates = new ArrayList<String>();
		weekdays = new ArrayList<Integer>();
		// time_start is in milliseconds, hence the division by 1000 before 'unixepoch', and
		// 'localtime' groups by the device's local day. The second column is the %w weekday, 0 for
		// Sunday through 6.
		StringBuffer query = new StringBuffer("SELECT strftime('%d.%m.%Y', datetime(time_start/1000, 'unixepoch', 'localtime')),");
		query.append("strftime('%w', datetime(time_start/1000, 'unixepoch', 'localtime')),");
		query.append("min(time_start) FROM tvprogram_program");
		query.append(" WHERE id_source=").append(sourceId);		
		query.append(" AND id_channel=?");
		// Grouping by the date string gives one row per day, and ordering by each day's earliest
		// start puts the pages in time order.
		query.append(" GROUP BY 1 ORDER BY 3");

		int initialPage = 0, i=0;
		Cursor c = LazyIPTVApplication.getInstance().getProgramManager().database.rawQuery(query.toString(),
				new String[] { String.valueOf(channelId) });
		String currentDate = dateFormat.format(new Date(System.currentTimeMillis()));
		// On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop runs
		// zero times.
		c.moveToFirst();
		while (!c.isAfterLast()) {
			String dateStr = c.getString(0);
			dates.add(dateStr);
			weekdays.add(c.getInt(1));
			if (dateStr.equals(currentDate))
				initialPage = i;
			c.moveToNext();
			i++;
		}
		c.close();					

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);        
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new DayPagerAdapter(getSupportFragmentManager());

        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);        
        
        ViewHelper.applyFontByStyle(toolbar.getRootView(), 'r');
        
		// Page 0 is shown by default, so only a later page needs selecting.
		if (initialPage > 0 && initialPage < dates.size())
			viewPager.setCurrentItem(initialPage);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		getMenuInflater().inflate(R.menu.activity_epgchannel, menu);

		return true;
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.im_findshow:
			ActivityFindTVShow.start(this, sourceId);
			return true;
		default:
			return super.onOptionsItemSelected(item);

		}
	}	
	
    private class DayPagerAdapter extends FragmentPagerAdapter {

		public DayPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return dates.size();
		}

		@Override
		public Fragment getItem(int position) {
			// Every page gets the same source, channel and shift and differs only in its date
			// string.
			return ProgramFragments.newInstance(sourceId, channelId, dates.get(position), shift);
		}

		@Override
        public CharSequence getPageTitle(int position) {
            // The title is the short day name indexed by the weekday number, then the first five
            // characters of the dd.MM.yyyy string, the dd.MM part. days_short needs an entry for
            // each index 0 to 6.
            return ActivityEPGChannel.this.getApplicationContext().getResources().getStringArray(R.array.days_short)[weekdays.get(position)]
					+ ", " + dates.get(position).substring(0, 5);
		}		
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("cur_page", currentPage);
	}	    
}
