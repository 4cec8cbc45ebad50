/*
 * Stand-in, written for this project, for the EasyVideoPlayer view of the library of that name,
 * which no package registry here serves. It holds the members that the app calls: a FrameLayout
 * that plays a video through android.media.MediaPlayer on a SurfaceView, with a small control bar
 * (play/pause and a right-hand action button), and tells its EasyVideoCallback of each step.
 */
package com.afollestad.easyvideoplayer;

import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.IOException;
import java.util.Map;

public class EasyVideoPlayer extends FrameLayout implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, SurfaceHolder.Callback {

    /** The right-hand button is hidden. */
    public static final int RIGHT_ACTION_NONE = 0;
    /** The right-hand button reads "Retry"; a click calls onRetry. */
    public static final int RIGHT_ACTION_RETRY = 3;
    /** The right-hand button reads the submit text; a click calls onSubmit. */
    public static final int RIGHT_ACTION_SUBMIT = 4;

    private final LinearLayout controls;
    private final Button playPauseButton;
    private final Button rightButton;
    private SurfaceHolder surfaceHolder;
    private MediaPlayer player;
    private Uri source;
    private EasyVideoCallback callback;
    private boolean prepared;
    private boolean autoPlay;
    private boolean autoFullscreen;
    private boolean hideControlsOnPlay;
    private int initialPosition;
    /** Where playback stood when the player was stopped. */
    private int position;
    private int rightAction = RIGHT_ACTION_NONE;
    private int submitTextRes;

    public EasyVideoPlayer(Context context) {
        this(context, null);
    }

    public EasyVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The video surface sits in a FrameLayout of its own; a tap on it shows or hides the controls.
        FrameLayout videoFrame = new FrameLayout(context);
        SurfaceView surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        videoFrame.addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        videoFrame.setOnClickListener(v -> {
            if (isControlsShown()) hideControls();
            else showControls();
        });
        addView(videoFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        controls = new LinearLayout(context);
        controls.setBackgroundColor(0x99000000);
        playPauseButton = new Button(context);
        playPauseButton.setText("Play");
        playPauseButton.setOnClickListener(v -> {
            if (isPlaying()) pause();
            else start();
        });
        rightButton = new Button(context);
        rightButton.setVisibility(GONE);
        rightButton.setOnClickListener(v -> {
            if (rightAction == RIGHT_ACTION_SUBMIT) callback.onSubmit(this, source);
            else if (rightAction == RIGHT_ACTION_RETRY) callback.onRetry(this, source);
        });
        controls.addView(playPauseButton);
        controls.addView(new View(context), new LinearLayout.LayoutParams(0, 0, 1));
        controls.addView(rightButton);
        addView(controls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public void setCallback(EasyVideoCallback callback) {
        this.callback = callback;
    }

    /** Hides the system bars together with the controls. */
    public void setAutoFullscreen(boolean autoFullscreen) {
        this.autoFullscreen = autoFullscreen;
    }

    /** Starts playing as soon as the source is prepared. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** The position, in milliseconds, that a prepared source starts at. */
    public void setInitialPosition(int position) {
        initialPosition = position;
    }

    public void setHideControlsOnPlay(boolean hide) {
        hideControlsOnPlay = hide;
    }

    public void setRightAction(int action) {
        rightAction = action;
        showRightAction();
    }

    public void setSubmitTextRes(int res) {
        submitTextRes = res;
        showRightAction();
    }

    private void showRightAction() {
        rightButton.setVisibility(rightAction == RIGHT_ACTION_NONE ? GONE : VISIBLE);
        if (rightAction == RIGHT_ACTION_RETRY) rightButton.setText("Retry");
        else if (submitTextRes != 0) rightButton.setText(submitTextRes);
    }

    public void setSource(Uri source) {
        setSource(source, null);
    }

    /** Prepares the source; the headers go with each request of a stream. */
    public void setSource(Uri source, Map<String, String> headers) {
        release();
        this.source = source;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnBufferingUpdateListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        if (surfaceHolder != null) player.setDisplay(surfaceHolder);
        callback.onPreparing(this);
        try {
            player.setDataSource(getContext(), source, headers);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    /** The length of the prepared source in milliseconds, -1 before it is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : position;
    }

    public void start() {
        if (!prepared) return;
        player.start();
        playPauseButton.setText("Pause");
        callback.onStarted(this);
        if (hideControlsOnPlay) hideControls();
    }

    public void pause() {
        if (!isPlaying()) return;
        player.pause();
        playPauseButton.setText("Play");
        callback.onPaused(this);
    }

    public void stop() {
        if (!prepared) return;
        position = player.getCurrentPosition();
        player.stop();
        prepared = false;
        playPauseButton.setText("Play");
        callback.onStopped(this);
    }

    public void seekTo(int position) {
        if (prepared) player.seekTo(position);
    }

    /** Changes the speed of the playing video; 1 is normal speed. */
    public void setSpeed(float speed) {
        if (isPlaying() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
        }
    }

    public boolean isControlsShown() {
        return controls.getVisibility() == VISIBLE;
    }

    public void showControls() {
        controls.setVisibility(VISIBLE);
        if (autoFullscreen) setSystemUiVisibility(0);
    }

    public void hideControls() {
        controls.setVisibility(GONE);
        if (autoFullscreen) setSystemUiVisibility(SYSTEM_UI_FLAG_FULLSCREEN | SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        callback.onPrepared(this);
        if (initialPosition > 0) player.seekTo(initialPosition);
        if (autoPlay) start();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        callback.onBuffering(percent);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        playPauseButton.setText("Play");
        showControls();
        callback.onCompletion(this);
    }

    /** Shows an error dialog; its dismissal is reported through onDialogDismissed. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        prepared = false;
        new AlertDialog.Builder(getContext())
                .setTitle("Playback error")
                .setMessage("The video cannot be played (error " + what + ", " + extra + ").")
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> callback.onDialogDismissed(dialog))
                .show();
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (player != null) player.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        if (player != null) player.setDisplay(null);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        release();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
            prepared = false;
        }
    }
}
