package com.seltelor.ipts;

import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Shows what one wizard source ("id_source") offers: its playlists and its TV guides, one tab
 * each. Each page brings its own group filter menu, shown while the page is current.
 */
public class ActivityWizardDetal extends AppCompatActivity {

    long sourceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LazyIPTVApplication.getInstance().getSettings().applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_program_channel);

        sourceId = getIntent().getLongExtra("id_source", 0L);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ViewHelper.applyFontByStyle(toolbar.getRootView(), 'r');
        }
        ActionBar ab = getSupportActionBar();
        Cursor cursor = LazyIPTVApplication.getInstance().getSourceDatabase().database.rawQuery(
                "SELECT name FROM wizard_source WHERE _id=?", new String[]{String.valueOf(sourceId)});
        if (cursor.moveToFirst())
            ab.setTitle(cursor.getString(0));
        cursor.close();
        ab.setSubtitle(R.string.wizards);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new WizardPagerAdapter(getSupportFragmentManager()));
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);

        ViewHelper.applyFontByStyle(toolbar.getRootView(), 'r');
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Page 0 lists the playlists, page 1 the TV guides, both of the same source.
     */
    private class WizardPagerAdapter extends FragmentPagerAdapter {

        public WizardPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = position == 0 ? new WizardPlaylistFragment() : new WizardEpgFragment();
            Bundle args = new Bundle();
            args.putLong("id_source", sourceId);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getResources().getString(position == 0 ? R.string.managerplaylists : R.string.tvprogram);
        }
    }
}
