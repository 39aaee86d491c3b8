/*
 * Shows one full-screen page per entry of the static SharedWallpapers list in a ViewPager. It
 * builds a fresh NetworkImageView for each page when the pager asks for one and removes it when
 * the pager drops that page. The list is read live on every call, so the opening screen fills it
 * before starting this one, and the pager then opens at the requested index.
 */
package com.batiquin.wallpaper.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.toolbox.NetworkImageView;
import com.batiquin.wallpaper.R;
import com.batiquin.wallpaper.utilities.SharedWallpapers;

/**
 * The wallpapers of SharedWallpapers full screen, one a page, opening at the extra POSITION_ID.
 */
public class ActivityImageSlider extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_slider);

        ViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return SharedWallpapers.wallpapers.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // Each page object is its own view, so identity is the test.
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                NetworkImageView image = new NetworkImageView(ActivityImageSlider.this);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setImageUrl(SharedWallpapers.wallpapers.get(position).image_url, MyApplication.getInstance().getImageLoader());
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
        // This is called after setAdapter because ViewPager ignores it without an adapter; a
        // missing extra opens page 0, and an index past the end is clamped to the last page.
        viewPager.setCurrentItem(getIntent().getIntExtra("POSITION_ID", 0));
    }
}
