/*
 * Stand-in, written for this project, for the callback interface of the EasyVideoPlayer library,
 * which no package registry here serves. It holds the members that the app calls.
 */
package com.afollestad.easyvideoplayer;

import android.content.DialogInterface;
import android.net.Uri;

/**
 * What an EasyVideoPlayer tells its owner, each at its moment.
 */
public interface EasyVideoCallback {

    /** A source was set and is being prepared. */
    void onPreparing(EasyVideoPlayer player);

    /** The source is ready to play. */
    void onPrepared(EasyVideoPlayer player);

    void onStarted(EasyVideoPlayer player);

    void onPaused(EasyVideoPlayer player);

    void onStopped(EasyVideoPlayer player);

    /** How much of a stream is buffered, in percent. */
    void onBuffering(int progress);

    /** Playback reached the end. */
    void onCompletion(EasyVideoPlayer player);

    /** The right-hand button, as a retry button, was clicked. */
    void onRetry(EasyVideoPlayer player, Uri source);

    /** The right-hand button, as a submit button, was clicked. */
    void onSubmit(EasyVideoPlayer player, Uri source);

    /** The player's error dialog was closed. */
    void onDialogDismissed(DialogInterface dialog);
}
