/*
 * Attaches a playback-capture configuration to an AudioRecord builder and returns that same
 * builder for further chaining.
 */
package app.audio;

import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;

public final class AudioRecordHelper {

    public static AudioRecord.Builder applyCaptureConfig(AudioRecord.Builder builder, AudioPlaybackCaptureConfiguration config) {
        return builder.setAudioPlaybackCaptureConfig(config);
    }
}
