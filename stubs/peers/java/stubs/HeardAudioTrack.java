package stubs;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Part of the audio meter stand-in: Robolectric's AudioTrack drops 16-bit writes, so this shadow
 * hands them to the plugged-in AudioMeter, which hears the app's commands. Use it with
 * {@code @Config(shadows = HeardAudioTrack.class)}.
 */
@Implements(AudioTrack.class)
public class HeardAudioTrack extends ShadowAudioTrack {

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        AudioMeter meter = AudioMeter.current;
        if (meter != null)
            meter.hear(data, offset, size);
        return size;
    }
}
