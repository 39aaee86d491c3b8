/*
 * Hosts two fragment pages in a ViewPager bound to a TabLayout. Position 0 is
 * RecentWallpapersFragment and any other position is RandomWallpapersFragment, and the tab titles
 * come from the same position test.
 */
package com.batiquin.wallpaper.activities;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.batiquin.wallpaper.R;
import com.google.android.material.tabs.TabLayout;

import app.wallpaper.fragments.RandomWallpapersFragment;
import app.wallpaper.fragments.RecentWallpapersFragment;

/**
 * The launcher: two tabs, Recent and Random. Only the selected tab's menu shows in the action bar.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ViewPager viewPager = findViewById(R.id.viewPager);
        // With this behaviour only the current page reaches RESUMED; the other page stays STARTED.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                // FragmentPagerAdapter calls this only when no fragment exists yet for the
                // position, and after that it reuses the one it finds, so a tab keeps its fragment
                // across switches.
                return position == 0 ? new RecentWallpapersFragment() : new RandomWallpapersFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.tab_recent : R.string.tab_random);
            }
        });
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        // Creates one tab per page, titled by getPageTitle, and keeps the tab selection and swipes
        // in step.
        tabLayout.setupWithViewPager(viewPager);
    }
}
