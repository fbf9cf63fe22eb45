// Small stand-in for the FinestWebView library (com.thefinestartist:finestwebview), which is not served here.
package com.thefinestartist.finestwebview;

import android.app.Activity;
import android.content.Intent;

public class FinestWebView {

    private FinestWebView() {
    }

    public static class Builder {
        private final Activity activity;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        /** Opens {@link FinestWebViewActivity} on the given address. */
        public void show(String url) {
            activity.startActivity(new Intent(activity, FinestWebViewActivity.class)
                    .putExtra(FinestWebViewActivity.EXTRA_URL, url));
        }
    }
}
