package app.audio;

import android.content.Intent;
import android.media.projection.MediaProjection;

/**
 * Holds the screen-capture consent and the media projection made from it.
 */
public class MediaProjectionHolder {
    private static final MediaProjectionHolder instance = new MediaProjectionHolder();
    private MediaProjection projection;
    private Intent resultData;

    public static MediaProjectionHolder getInstance() {
        return instance;
    }

    public MediaProjection getProjection() {
        return projection;
    }

    public void setProjection(MediaProjection projection) {
        this.projection = projection;
    }

    public boolean hasProjection() {
        return projection != null;
    }

    public void setResultData(Intent resultData) {
        this.resultData = resultData;
    }

    /** Clears the projection before stopping it, so its onStop callback finds it gone. */
    public void stop() {
        MediaProjection old = projection;
        projection = null;
        if (old != null) {
            old.stop();
        }
    }
}
