// Stand-in for Android-Image-Cropper's CropImage: no crop screen; start() asks for the crop as an activity
// result, and the answer's data Uri is taken as the cropped image (a test or the host gives it).
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final String CROP_ACTION = "com.theartofdev.edmodo.cropper.CROP";

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /** The crop result carried by the answer intent, or null without one. */
    public static ActivityResult getActivityResult(Intent data) {
        // The error is always null here, unlike the library's result, which can carry a crop
        // failure.
        return data == null ? null : new ActivityResult(data.getData(), null);
    }

    public static final class ActivityBuilder {
        private final Uri source;

        private ActivityBuilder(Uri source) {
            this.source = source;
        }

        /** Asks for the crop of the source image with CROP_IMAGE_ACTIVITY_REQUEST_CODE. */
        public void start(Activity activity) {
            activity.startActivityForResult(new Intent(CROP_ACTION, source), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static class ActivityResult {
        private final Uri uri;
        private final Exception error;

        ActivityResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }
}
