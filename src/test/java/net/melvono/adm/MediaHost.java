package net.melvono.adm;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;

import java.io.IOException;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part of playback under Robolectric: every source lasts the given duration and is
 * prepared at once, and the request headers and playback speed, which Robolectric's own media
 * backend drops, are kept for reading. Use with @Config(shadows = MediaHost.class).
 */
@Implements(MediaPlayer.class)
public class MediaHost extends ShadowMediaPlayer {

    /** The media player created last. */
    public static MediaHost last;

    public Map<String, String> headers;
    public float speed = 1f;

    public static void install(int duration) {
        last = null;
        setMediaInfoProvider(source -> new MediaInfo(duration, 0));
        setCreateListener((player, shadow) -> last = (MediaHost) shadow);
    }

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        this.headers = headers;
        super.setDataSource(context, uri, headers);
    }

    @Implementation
    protected void setPlaybackParams(PlaybackParams params) {
        speed = params.getSpeed();
    }
}
