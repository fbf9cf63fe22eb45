/*
 * Holds one tutorial slide as five resource ids and carries it through a Parcel, so a list of
 * slides can travel in an Intent extra. Writing and reading use the same field order, and the
 * CREATOR rebuilds each item through the Parcel constructor.
 */
package com.pelririx.app.utils.materialhelptutorial;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One tutorial slide, as resource ids: title and subtitle strings, background colour, and the
 * foreground and background images.
 */
public class TutorialItem implements Parcelable {

    private final int titleRes;
    private final int subtitleRes;
    private final int backgroundColorRes;
    private final int foregroundImageRes;
    private final int backgroundImageRes;

    public TutorialItem(int titleRes, int subtitleRes, int backgroundColorRes, int foregroundImageRes, int backgroundImageRes) {
        this.titleRes = titleRes;
        this.subtitleRes = subtitleRes;
        this.backgroundColorRes = backgroundColorRes;
        this.foregroundImageRes = foregroundImageRes;
        this.backgroundImageRes = backgroundImageRes;
    }

    protected TutorialItem(Parcel in) {
        // Arguments are evaluated left to right, so the ids are read in the order writeToParcel
        // writes them; a change to one order must be made in the other.
        this(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getSubtitleRes() {
        return subtitleRes;
    }

    public int getBackgroundColorRes() {
        return backgroundColorRes;
    }

    public int getForegroundImageRes() {
        return foregroundImageRes;
    }

    public int getBackgroundImageRes() {
        return backgroundImageRes;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(titleRes);
        dest.writeInt(subtitleRes);
        dest.writeInt(backgroundColorRes);
        dest.writeInt(foregroundImageRes);
        dest.writeInt(backgroundImageRes);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special contents flags are set.
        return 0;
    }

    /**
     * Parcelable requires this CREATOR so that getParcelableArrayListExtra can rebuild the items.
     */
    public static final Creator<TutorialItem> CREATOR = new Creator<TutorialItem>() {
        @Override
        public TutorialItem createFromParcel(Parcel in) {
            return new TutorialItem(in);
        }

        @Override
        public TutorialItem[] newArray(int size) {
            return new TutorialItem[size];
        }
    };
}
