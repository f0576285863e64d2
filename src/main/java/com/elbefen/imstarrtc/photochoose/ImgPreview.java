/*
 * A full-screen picture viewer built on a ViewPager. The path list from the intent sets the page
 * count. Each page is an ImageView created on demand and removed when the pager drops it. A
 * counter text follows the selected page.
 */
package com.elbefen.imstarrtc.photochoose;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbefen.imstarrtc.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows pictures full screen, one page each: extras imgPath (the local paths or addresses), pos
 * (the page to open) and savePath (the folder downloaded pictures are kept in). A tap closes it.
 */
public class ImgPreview extends Activity {
    /**
     * Stays an empty list when the imgPath extra is missing or is not a List, which gives zero
     * pages.
     */
    private List<String> paths = new ArrayList<>();
    private TextView indexText;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_img_preview);
        Object list = getIntent().getSerializableExtra("imgPath");
        if (list instanceof List) paths = (List<String>) list;
        final String savePath = getIntent().getStringExtra("savePath");
        indexText = (TextView) findViewById(R.id.img_preview_index);
        ViewPager pager = (ViewPager) findViewById(R.id.img_preview_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return paths.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Each page shows the default head picture until ImageLoader fills the view from
                // the path, with savePath passed along.
                ImageView image = new ImageView(ImgPreview.this);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                image.setImageResource(R.drawable.rtc_defaulthead);
                ImageLoader.setImageView(paths.get(position), image, savePath);
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // The view itself is the page key, which is why isViewFromObject compares by
                // identity and destroyItem casts the key back to a View.
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndex(position);
            }
        });
        // Clamps pos into the list: pos 7 with 3 paths opens page index 2, shown as 3/3. With no
        // paths, min gives -1 and max lifts it to 0.
        int pos = Math.max(0, Math.min(getIntent().getIntExtra("pos", 0), paths.size() - 1));
        pager.setCurrentItem(pos, false);
        // The page listener fires only when the page changes, so the counter for the opening page,
        // page 0 in particular, is set here.
        showIndex(pos);
    }

    private void showIndex(int position) {
        indexText.setText(paths.isEmpty() ? "" : (position + 1) + "/" + paths.size());
    }
}
