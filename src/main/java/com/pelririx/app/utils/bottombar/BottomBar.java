/*
 * Builds a row of equal-width tabs from a tab XML resource named by a styled attribute, parsing
 * each tab element into a vertical icon-and-label view. One index, currentPosition, is shared by
 * the tab click handlers, setDefaultTabPosition and the listener. updateSelection marks that tab
 * selected and dims the others. notifyListener turns the index into the tab's id through tabIds,
 * which stays parallel to tabs. setDefaultTabPosition does not notify, so call it before
 * registering the listener, because registering reports the current tab at once.
 */
package com.pelririx.app.utils.bottombar;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelririx.app.R;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Row of equally wide tabs read from the XML resource given by app:bb_tabXmlResource: a
 * &lt;tabs&gt; root with &lt;tab id="@+id/..." title="..." icon="@drawable/..."/&gt; children.
 */
public class BottomBar extends LinearLayout {

    /**
     * Alpha for every tab except the selected one, which gets full opacity.
     */
    private static final float INACTIVE_ALPHA = 0.5f;

    /**
     * Filled together with tabIds in addTab, so index i names the same tab in both; that index is
     * also the position each tab's click handler captures.
     */
    private final List<View> tabs = new ArrayList<>();
    private final List<Integer> tabIds = new ArrayList<>();
    /**
     * Starts at 0 even when no tabs exist, which is why notifyListener checks for an empty list
     * before reading tabIds.
     */
    private int currentPosition = 0;
    private OnTabSelectListener listener;

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BottomBar);
        // Yields 0 when the attribute is absent; the bar then has no tabs.
        int xmlRes = a.getResourceId(R.styleable.BottomBar_bb_tabXmlResource, 0);
        a.recycle();
        if (xmlRes != 0) {
            addTabs(xmlRes);
        }
        // Applies the initial state, so the first tab appears selected and the rest dimmed.
        updateSelection();
    }

    private void addTabs(int xmlRes) {
        XmlResourceParser parser = getResources().getXml(xmlRes);
        try {
            // Visits every parse event until the end of the document; only start tags named tab
            // act, so the tabs root and any other elements are skipped.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "tab".equals(parser.getName())) {
                    // Returns 0 when the title is literal text rather than a resource reference;
                    // the raw value is used then, and it is null when the attribute is missing,
                    // which leaves the tab without a label.
                    int titleRes = parser.getAttributeResourceValue(null, "title", 0);
                    String title = titleRes != 0 ? getResources().getString(titleRes) : parser.getAttributeValue(null, "title");
                    // A missing id gives View.NO_ID and a missing icon gives 0, so the tab gets no
                    // image.
                    addTab(parser.getAttributeResourceValue(null, "id", View.NO_ID), title,
                            parser.getAttributeResourceValue(null, "icon", 0));
                }
            }
        } catch (Exception e) {
            // Any parse or resource error becomes an unchecked exception naming the resource, so
            // the constructor fails.
            throw new IllegalStateException("Bad tab XML resource " + getResources().getResourceName(xmlRes), e);
        } finally {
            // Runs on both the normal and the failing path.
            parser.close();
        }
    }

    private void addTab(int id, String title, int iconRes) {
        LinearLayout tab = new LinearLayout(getContext());
        tab.setOrientation(VERTICAL);
        tab.setGravity(Gravity.CENTER);
        tab.setId(id);
        // Converts 6 dp to pixels, e.g. 12 px at a display density of 2.0.
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics()));
        tab.setPadding(padding, padding, padding, padding);
        if (iconRes != 0) {
            ImageView icon = new ImageView(getContext());
            icon.setImageResource(iconRes);
            tab.addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        if (title != null) {
            TextView text = new TextView(getContext());
            text.setText(title);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            text.setSingleLine();
            tab.addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        // Read before tabs.add, so the first tab captures 0, the second 1, and so on.
        final int position = tabs.size();
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the tab that is already selected does nothing, so the listener is not
                // told again.
                if (position != currentPosition) {
                    currentPosition = position;
                    updateSelection();
                    notifyListener();
                }
            }
        });
        tabs.add(tab);
        tabIds.add(id);
        // Zero width with weight 1 splits the bar's width equally among all tabs.
        addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
    }

    /**
     * Marks the tab at this position as selected without telling the listener; the caller shows
     * the matching content itself.
     */
    public void setDefaultTabPosition(int position) {
        if (position < 0 || position >= tabs.size()) {
            throw new IndexOutOfBoundsException("Tab position " + position + " of " + tabs.size());
        }
        currentPosition = position;
        updateSelection();
    }

    /**
     * Calls the listener at once with the current tab, then on every tap that selects another tab.
     */
    public void setOnTabSelectListener(OnTabSelectListener listener) {
        this.listener = listener;
        notifyListener();
    }

    private void notifyListener() {
        // With no tabs, currentPosition 0 would be out of range for tabIds, so nothing is
        // reported.
        if (listener != null && !tabIds.isEmpty()) {
            listener.onTabSelected(tabIds.get(currentPosition));
        }
    }

    private void updateSelection() {
        for (int i = 0; i < tabs.size(); i++) {
            View tab = tabs.get(i);
            tab.setSelected(i == currentPosition);
            tab.setAlpha(i == currentPosition ? 1f : INACTIVE_ALPHA);
        }
    }
}
