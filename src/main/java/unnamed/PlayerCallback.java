package unnamed;

import com.afollestad.easyvideoplayer.EasyVideoCallback;

/**
 * What the app's video screens hear from the player.
 */
public interface PlayerCallback extends EasyVideoCallback {
}
