package com.google.android.gms.drive;

/**
 * Stand-in for the Drive API's OpenFileActivityOptions: the picker's title.
 */
public class OpenFileActivityOptions {
    final String activityTitle;

    private OpenFileActivityOptions(String activityTitle) {
        this.activityTitle = activityTitle;
    }

    public static class Builder {
        private String activityTitle;

        public Builder setActivityTitle(String title) {
            activityTitle = title;
            return this;
        }

        public OpenFileActivityOptions build() {
            return new OpenFileActivityOptions(activityTitle);
        }
    }
}
