package com.pelririx.app.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class ImageHeightRatio {


    public int[] getWidthHeight(int width, int height,Context context) {
        int w,h;
        DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();

       // this is the display screen width
        w = (displaymetrics.widthPixels);


        // width/w gives a scale value
        h = Math.round(height/((float) width/w));
        w = Math.round(width/((float) width/w));

        // scale by the display density for UI
        w = dpToPx(w, context);
        h = dpToPx(h,context);

        // return an int array with widht and height
        return new int[]{w, h};
    }

    // scale by the display density
    public int dpToPx(int input,Context context) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel; at density 2.0, 1080 becomes
        // 2160.
        return (int) (input * scale + 0.5f);
    }
}
