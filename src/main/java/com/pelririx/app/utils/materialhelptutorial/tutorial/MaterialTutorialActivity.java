/*
 * Reads the slide list from the Intent and shows one page per slide in a ViewPager. The Next/Done
 * label, the Skip visibility and the "n / total" indicator are refreshed from the selected
 * position through updateControls. Both Skip and Done go through finishTutorial. The pages are
 * views inflated from each item's resource ids.
 */
package com.pelririx.app.utils.materialhelptutorial.tutorial;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelririx.app.R;
import com.pelririx.app.utils.materialhelptutorial.TutorialItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages through the slides passed in the "tutorial_items" extra. Skip, or Done on the last slide,
 * ends it with RESULT_OK; leaving with back gives RESULT_CANCELED.
 */
public class MaterialTutorialActivity extends AppCompatActivity {

    /**
     * The extra key; its value is expected to be an ArrayList of TutorialItem.
     */
    public static final String TUTORIAL_ITEMS = "tutorial_items";

    private List<TutorialItem> items;
    private ViewPager pager;
    private TextView nextButton;
    private TextView skipButton;
    private TextView indicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.utils_tutorial);
        // A missing extra gives an empty list, which means no pages, a Done button and an empty
        // indicator.
        items = getIntent().getParcelableArrayListExtra(TUTORIAL_ITEMS);
        if (items == null) {
            items = new ArrayList<>();
        }
        pager = findViewById(R.id.utils_tutorial_pager);
        nextButton = findViewById(R.id.utils_tutorial_next);
        skipButton = findViewById(R.id.utils_tutorial_skip);
        indicator = findViewById(R.id.utils_tutorial_indicator);

        pager.setAdapter(new SlideAdapter());
        // Called for swipes and for Next taps alike, so the controls follow either kind of page
        // change.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateControls(position);
            }
        });
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishTutorial();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = pager.getCurrentItem();
                // With an empty list, items.size() - 1 is -1, so any tap ends the tutorial.
                if (position >= items.size() - 1) {
                    finishTutorial();
                } else {
                    pager.setCurrentItem(position + 1, true);
                }
            }
        });
        // Sets the controls for the first page before any page change is reported.
        updateControls(0);
    }

    private void updateControls(int position) {
        // With 3 items, positions 0 and 1 show Next with Skip visible, and position 2 shows Done,
        // hides Skip and reads "3 / 3".
        boolean last = position >= items.size() - 1;
        nextButton.setText(last ? R.string.utils_tutorial_done : R.string.utils_tutorial_next);
        // INVISIBLE keeps the space Skip takes up, so the other controls do not move.
        skipButton.setVisibility(last ? View.INVISIBLE : View.VISIBLE);
        indicator.setText(items.isEmpty() ? "" : (position + 1) + " / " + items.size());
    }

    private void finishTutorial() {
        setResult(RESULT_OK);
        finish();
    }

    private class SlideAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page key is the slide view itself, as returned by instantiateItem.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            TutorialItem item = items.get(position);
            View slide = LayoutInflater.from(container.getContext()).inflate(R.layout.utils_tutorial_slide, container, false);
            // The colour and image ids are resolved again each time the pager creates the page.
            slide.setBackgroundColor(ContextCompat.getColor(container.getContext(), item.getBackgroundColorRes()));
            ((ImageView) slide.findViewById(R.id.utils_tutorial_background)).setImageResource(item.getBackgroundImageRes());
            ((ImageView) slide.findViewById(R.id.utils_tutorial_foreground)).setImageResource(item.getForegroundImageRes());
            ((TextView) slide.findViewById(R.id.utils_tutorial_title)).setText(item.getTitleRes());
            ((TextView) slide.findViewById(R.id.utils_tutorial_subtitle)).setText(item.getSubtitleRes());
            // The adapter must add the page to the container itself; destroyItem removes it.
            container.addView(slide);
            return slide;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
