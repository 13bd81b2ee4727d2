// Stand-in for Umeng's feedback agent (a feedback service, not rebuilt): lets the app run; no feedback screen is shown.
package com.umeng.fb;

import android.content.Context;

public class FeedbackAgent {

    public FeedbackAgent(Context context) {
    }

    public void startFeedbackActivity() {
    }
}
