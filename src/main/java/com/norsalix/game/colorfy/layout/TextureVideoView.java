/*
 * Plays a video from a URI onto this TextureView's surface through a MediaPlayer, and acts as the
 * control target for a MediaController. Playback opens only once both a URI (setVideoURI or
 * setVideoPath) and a Surface (onSurfaceTextureAvailable) exist; whichever arrives second triggers
 * openVideo. currentState tracks what the player is actually doing, while targetState records what
 * the caller asked for. That split lets start, pause and seekTo called before preparation be
 * replayed in onPrepared. Player callbacks go through internal listeners, which update both states
 * and forward to the caller's optional listeners. Detaching from the window releases the surface
 * texture, the Surface and the player.
 */
package com.norsalix.game.colorfy.layout;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.MediaController;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.vallara.common.analytics.AnalyticsLogger;

public class TextureVideoView extends TextureView   implements MediaController.MediaPlayerControl
{
    /**
     * isInPlaybackState compares currentState with the raw values -1, 0 and 1, so these numbers
     * must stay in step with ERROR, IDLE and PREPARING.
     */
    private static final int STATE_ERROR              = -1;
    private static final int STATE_IDLE               = 0;
    private static final int STATE_PLAYBACK_COMPLETED = 5;
    private static final int STATE_PAUSED             = 4;
    private static final int STATE_PLAYING            = 3;
    private static final int STATE_PREPARED           = 2;
    private static final int STATE_PREPARING          = 1;

    private boolean      canPauseFlag;
    private boolean      canSeekBackwardFlag;
    private boolean      canSeekForwardFlag;
    /**
     * The player's real state; releasePlayer resets it to IDLE.
     */
    private int          currentState;
    /**
     * Passed to setDataSource; setVideoURI always sets it to null.
     */
    private Map<String, String> headers;
    private MediaPlayer  mediaPlayer;
    private MediaController       mediaController;
    private MediaPlayer.OnCompletionListener  completionListener;
    private MediaPlayer.OnErrorListener       errorListener;
    private MediaPlayer.OnInfoListener        infoListener;
    private MediaPlayer.OnPreparedListener    preparedListener;
    private Surface      surface;
    /**
     * The state the caller requested. onPrepared and onSurfaceTextureSizeChanged start playback
     * only when it is STATE_PLAYING.
     */
    private int          targetState;
    private Uri          videoUri;
    /**
     * 0 means no session yet. The first player created assigns it, and every later player reuses
     * it.
     */
    private int audioSessionId;
    /**
     * Controls both the focus request in openVideo and the matching abandon in releasePlayer.
     */
    private boolean shouldRequestAudioFocus;

    public TextureVideoView(Context context)
    {
        this(context, null);
    }

    public TextureVideoView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public TextureVideoView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        shouldRequestAudioFocus = true;

        surface = null;
        mediaPlayer = null;

        currentState = STATE_IDLE;
        targetState = STATE_IDLE;

        setSurfaceTextureListener(surfaceTextureListener);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // Taking focus lets key events reach onKeyDown.
        requestFocus();
    }

    /**
     * Records the new video size and sizes the texture buffer to match, then requests layout so
     * onMeasure can recompute the aspect fit. A zero width or height is ignored. Without a surface
     * texture it logs an analytics event instead of sizing the buffer.
     */
    MediaPlayer.OnVideoSizeChangedListener videoSizeListener = new MediaPlayer.OnVideoSizeChangedListener()
    {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
        {
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();
            if ((videoWidth == 0) || (videoHeight == 0)) {
                return;
            }
            if (TextureVideoView.this.getSurfaceTexture() != null) {
                TextureVideoView.this.getSurfaceTexture().setDefaultBufferSize(videoWidth, videoHeight);
            }else{
                Map<String, String> valueMap = new HashMap<>();
                valueMap.put("reason", "TextureVideoView.java,line417");
                AnalyticsLogger.logEvent("APP_Exception", valueMap);
            }
            TextureVideoView.this.requestLayout();
        }
    };

    /**
     * Runs when prepareAsync finishes. It marks the player PREPARED and enables pausing and
     * seeking, then notifies the caller before applying any deferred seek and start.
     */
    MediaPlayer.OnPreparedListener internalPreparedListener = new MediaPlayer.OnPreparedListener()
    {
        @Override
        public void onPrepared(MediaPlayer mp)
        {
            TextureVideoView.this.currentState = (STATE_PREPARED);
            canSeekForwardFlag = true;
            canSeekBackwardFlag = true;
            canPauseFlag = true;

            if (TextureVideoView.this.preparedListener != null) {
                TextureVideoView.this.preparedListener.onPrepared(mediaPlayer);
            }

            if (TextureVideoView.this.mediaController != null) {
                TextureVideoView.this.mediaController.setEnabled(true);
            }

            TextureVideoView.this.videoWidth = mp.getVideoWidth();
            TextureVideoView.this.videoHeight = mp.getVideoHeight();

            // seekTo is called after currentState becomes PREPARED, so isInPlaybackState is true
            // and the seek runs right away and clears seekWhenPrepared.
            int seekToPosition = TextureVideoView.this.seekWhenPrepared;
            if (seekToPosition != 0){
                TextureVideoView.this.seekTo(seekToPosition);
            }
            if ((TextureVideoView.this.videoWidth != 0) && (TextureVideoView.this.videoHeight != 0))
            {
                TextureVideoView.this.getSurfaceTexture().setDefaultBufferSize(TextureVideoView.this.videoWidth, TextureVideoView.this.videoHeight);
                // If start() was requested, playback begins and the controller is shown. A paused
                // video that has a position keeps the controller up, since show(0) has no timeout.
                if (TextureVideoView.this.targetState == STATE_PLAYING)
                {
                    TextureVideoView.this.start();
                    if (TextureVideoView.this.mediaController != null) {
                        TextureVideoView.this.mediaController.show();
                    }
                }else if ((!TextureVideoView.this.isPlaying()) && ((seekToPosition != 0) || (TextureVideoView.this.getCurrentPosition() > 0)))
                {
                    if (TextureVideoView.this.mediaController != null) {
                        TextureVideoView.this.mediaController.show(0);
                    }
                }
            }else if (TextureVideoView.this.targetState == STATE_PLAYING) {
                TextureVideoView.this.start();
            }
        }
    };

    /**
     * Sets both states to COMPLETED, hides the controller and notifies the caller. The final
     * start() then plays the media again from the beginning, so the video loops after each
     * completion is reported.
     */
    private MediaPlayer.OnCompletionListener internalCompletionListener = new MediaPlayer.OnCompletionListener()
    {
        public void onCompletion(MediaPlayer mp)
        {
            currentState = STATE_PLAYBACK_COMPLETED;
            targetState = STATE_PLAYBACK_COMPLETED;
            if (TextureVideoView.this.mediaController != null) {
                TextureVideoView.this.mediaController.hide();
            }
            if (TextureVideoView.this.completionListener != null) {
                TextureVideoView.this.completionListener.onCompletion(mediaPlayer);
            }
            mediaPlayer.start();
        }
    };

    private MediaPlayer.OnInfoListener internalInfoListener = new MediaPlayer.OnInfoListener()
    {
        // Forwards to the caller's listener if any; the return value is true either way.
        public boolean onInfo(MediaPlayer mp, int arg1, int arg2)
        {
            if (infoListener != null) {
                infoListener.onInfo(mp, arg1, arg2);
            }
            return true;
        }
    };

    /**
     * Sets both states to ERROR and hides the controller. A caller listener that returns true
     * fully handles the error. Otherwise, while the view is attached to a window, a non-cancelable
     * dialog appears whose button reports completion to the caller.
     */
    private MediaPlayer.OnErrorListener internalErrorListener = new MediaPlayer.OnErrorListener()
    {
        @Override
        public boolean onError(MediaPlayer mp, int frameworkError, int implError)
        {
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            if (TextureVideoView.this.mediaController != null) {
                TextureVideoView.this.mediaController.hide();
            }

            if ((TextureVideoView.this.errorListener != null) && (TextureVideoView.this.errorListener.onError(mediaPlayer, frameworkError, implError))) {
                return true;
            }

            // A dialog needs a window token, so a detached view shows nothing and still returns
            // true.
            if (TextureVideoView.this.getWindowToken() != null)
            {
                TextureVideoView.this.getContext().getResources();
                int messageId;
                // Error code 200 selects a different message from every other code.
                if (frameworkError == 200) {
                    messageId = android.R.string.VideoView_error_text_invalid_progressive_playback;
                } else {
                    messageId = android.R.string.VideoView_error_text_unknown;
                }

                new AlertDialog.Builder(TextureVideoView.this.getContext()).setMessage(messageId).setPositiveButton(android.R.string.VideoView_error_button, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (TextureVideoView.this.completionListener != null) {
                            TextureVideoView.this.completionListener.onCompletion(mediaPlayer);
                        }
                    }
                }).setCancelable(false).show();
            }
            return true;
        }
    };

    private MediaPlayer.OnBufferingUpdateListener bufferingListener = new MediaPlayer.OnBufferingUpdateListener()
    {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent)
        {
            // Latest buffering percentage, returned by getBufferPercentage.
            TextureVideoView.this.bufferPercent = percent;
        }
    };

    SurfaceTextureListener surfaceTextureListener = new SurfaceTextureListener()
    {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
        {
            // Wraps the texture in a Surface for the player; openVideo does nothing until a URI is
            // also set.
            TextureVideoView.this.surface = new Surface(surface);
            openVideo();
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
        {
            // Returning false leaves the SurfaceTexture for this view to release, which
            // onDetachedFromWindow does.
            return false;
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
        {
            // When playback is wanted and the new size is positive, this applies any pending seek
            // and starts the player.
            boolean isValidState = targetState == STATE_PLAYING;
            boolean hasValidSize = (width > 0) && (height > 0);

            if ((TextureVideoView.this.mediaPlayer != null) && (isValidState) && (hasValidSize)) {
                if (TextureVideoView.this.seekWhenPrepared != 0) {
                    TextureVideoView.this.seekTo(TextureVideoView.this.seekWhenPrepared);
                }
                TextureVideoView.this.start();
            }
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface)
        {
        }
    };

    /**
     * Milliseconds to seek to once prepared; 0 means no pending seek. setVideoURI clears it.
     */
    private int seekWhenPrepared;

    /**
     * Both stay 0 until the player reports a size. Until then onMeasure uses the plain spec sizes.
     */
    private int videoWidth;

    private int videoHeight;
    private int bufferPercent;

    /**
     * Returns early until both the URI and the Surface exist. releasePlayer(false) drops any
     * earlier player but keeps targetState, so a start() asked for before reopening still applies
     * once prepared.
     */
    private void openVideo()
    {
        if ((videoUri == null) || (surface == null)) {
            return;
        }

        releasePlayer(false);
        if (shouldRequestAudioFocus)
        {
            AudioManager am = (AudioManager)getContext().getApplicationContext().getSystemService("audio");
            am.requestAudioFocus(null, 3, 1);
        }
        try
        {
            mediaPlayer = new MediaPlayer();
            // Reuses a session id fetched earlier, for example through getAudioSessionId.
            // Otherwise it keeps the new player's id.
            if (audioSessionId != 0) {
                mediaPlayer.setAudioSessionId(audioSessionId);
            } else {
                audioSessionId = mediaPlayer.getAudioSessionId();
            }
            mediaPlayer.setOnPreparedListener(internalPreparedListener);
            mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
            mediaPlayer.setOnCompletionListener(internalCompletionListener);
            mediaPlayer.setOnErrorListener(internalErrorListener);
            mediaPlayer.setOnInfoListener(internalInfoListener);
            mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
            // Reset so a new source does not report the previous source's buffering.
            bufferPercent = 0;
            mediaPlayer.setDataSource(getContext().getApplicationContext(), videoUri, headers);
            mediaPlayer.setSurface(surface);
            mediaPlayer.setAudioStreamType(3);
            mediaPlayer.setScreenOnWhilePlaying(true);
            // Preparation is asynchronous; the state stays PREPARING until
            // internalPreparedListener runs.
            mediaPlayer.prepareAsync();

            currentState = STATE_PREPARING;
            attachMediaController();
        }
        catch (IOException | IllegalArgumentException localIOException)
        {
            // A bad URI or unreadable source is passed to internalErrorListener, so the caller's
            // error listener or the dialog handles it as a player error.
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            internalErrorListener.onError(mediaPlayer, 1, 0);
        }
    }

    /**
     * Resets and releases the player and returns to IDLE. Only detaching passes true, which also
     * clears the requested state. Audio focus is abandoned only when a player actually existed.
     */
    private void releasePlayer(boolean cleartargetstate)
    {
        if (mediaPlayer != null)
        {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = 0;
            if (cleartargetstate) {
                targetState = 0;
            }
            if (shouldRequestAudioFocus)
            {
                AudioManager am = (AudioManager)getContext().getApplicationContext().getSystemService("audio");
                am.abandonAudioFocus(null);
            }
        }
    }

    private void attachMediaController()
    {
        // Needs both a player and a controller. The controller is anchored to the parent when that
        // parent is a View, otherwise to this view. It is enabled only in a playback state, and
        // onPrepared enables it later.
        if ((mediaPlayer != null) && (mediaController != null))
        {
            mediaController.setMediaPlayer(this);
            View anchorView = getParent() instanceof View ? (View)getParent() : this;
            mediaController.setAnchorView(anchorView);
            mediaController.setEnabled(isInPlaybackState());
        }
    }
    private void hideMediaController()
    {
        // Both branches hide the controller; callers check that it is non-null first.
        if (mediaController.isShowing()) {
            mediaController.hide();
        } else {
            mediaController.hide();
        }
    }

    private boolean isInPlaybackState() {
        // True for PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED, and only while a player
        // exists.
        return (mediaPlayer != null) && (currentState != -1) && (currentState != 0) && (currentState != 1);
    }

    public boolean canPause()
    {
        // False until the first onPrepared sets all three flags.
        return canPauseFlag;
    }

    public boolean canSeekBackward()
    {
        return canSeekBackwardFlag;
    }

    public boolean canSeekForward()
    {
        return canSeekForwardFlag;
    }

    public int getAudioSessionId()
    {
        // When no session exists yet, a throwaway player is created only to obtain an id and then
        // released. openVideo later reuses that id.
        if (audioSessionId == 0)
        {
            MediaPlayer foo = new MediaPlayer();
            audioSessionId = foo.getAudioSessionId();
            foo.release();
        }
        return audioSessionId;
    }

    public int getBufferPercentage()
    {
        if (mediaPlayer != null) {
            // 0 when no player exists.
            return bufferPercent;
        }
        return 0;
    }

    public int getCurrentPosition()
    {
        if (isInPlaybackState()) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    public int getDuration()
    {
        // -1 signals an unknown duration before preparation or after an error.
        if (isInPlaybackState()) {
            return mediaPlayer.getDuration();
        }
        return -1;
    }

    public boolean isPlaying()
    {
        return (isInPlaybackState()) && (mediaPlayer.isPlaying());
    }

    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // The texture must be released here because onSurfaceTextureDestroyed returned false.
        // Releasing the player with true also drops any pending start, so nothing resumes on its
        // own.
        if (getSurfaceTexture() != null) {
            getSurfaceTexture().release();
        }
        if (surface != null)
        {
            surface.release();
            surface = null;
        }
        if (mediaController != null) {
            mediaController.hide();
        }
        releasePlayer(true);
    }

    public void onInitializeAccessibilityEvent(AccessibilityEvent event)
    {
        super.onInitializeAccessibilityEvent(event);
        // Reports this class's name to accessibility services.
        event.setClassName(TextureVideoView.class.getName());
    }

    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info)
    {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(TextureVideoView.class.getName());
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The listed key codes are never handled here and always go to super.
        boolean isKeyToConcern =
                (keyCode != 4) &&
                        (keyCode != 24) &&
                        (keyCode != 25) &&
                        (keyCode != 164) &&
                        (keyCode != 82) &&
                        (keyCode != 5) &&
                        (keyCode != 6);
        // Media keys are handled only in a playback state with a controller attached.
        if ((isInPlaybackState()) && (isKeyToConcern) && (mediaController != null))
        {
            // 79 and 85 toggle between playing and paused; 126 only starts; 86 and 127 only pause.
            // Each of them consumes the event.
            if ((keyCode == 79) || (keyCode == 85))
            {
                if (mediaPlayer.isPlaying())
                {
                    pause();
                    mediaController.show();
                }
                else
                {
                    start();
                    mediaController.hide();
                }
                return true;
            }
            if (keyCode == 126)
            {
                if (!mediaPlayer.isPlaying())
                {
                    start();
                    mediaController.hide();
                }
                return true;
            }
            if ((keyCode == 86) || (keyCode == 127))
            {
                if (mediaPlayer.isPlaying())
                {
                    pause();
                    mediaController.show();
                }
                return true;
            }
            // Any other key that reaches here hides the controller and then falls through to
            // super.
            hideMediaController();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Keeps the video's aspect ratio. Integer.MIN_VALUE is AT_MOST. For
     * example, an exact 1080x1080 box with a 1920x1080 video gives a height of 1080*1080/1920 =
     * 607.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // With an UNSPECIFIED spec, getDefaultSize picks the video size; otherwise it picks the
        // spec size.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if ((videoWidth > 0) && (videoHeight > 0))
        {
            int widthSpecMode = View.MeasureSpec.getMode(widthMeasureSpec);
            int widthSpecSize = View.MeasureSpec.getSize(widthMeasureSpec);
            int heightSpecMode = View.MeasureSpec.getMode(heightMeasureSpec);
            int heightSpecSize = View.MeasureSpec.getSize(heightMeasureSpec);
            if ((widthSpecMode == View.MeasureSpec.EXACTLY) && (heightSpecMode == View.MeasureSpec.EXACTLY))
            {
                // Compares the two aspect ratios by cross-multiplying, which avoids division. For
                // a 640x480 video in an exact 1920x1080 box, 640*1080 = 691200 is less than
                // 480*1920 = 921600, so the width shrinks to 640*1080/480 = 1440.
                if (videoWidth * heightSpecSize < videoHeight * widthSpecSize) {
                    width = videoWidth * heightSpecSize / videoHeight;
                } else if (videoWidth * heightSpecSize > videoHeight * widthSpecSize) {
                    height = videoHeight * widthSpecSize / videoWidth;
                } else {
                    width = widthSpecSize;
                    height = heightSpecSize;
                }
            }
            else if (widthSpecMode == View.MeasureSpec.EXACTLY)
            {
                // Only the width is fixed, so the height follows the ratio. A 640x480 video at
                // width 1000 gets height 750, capped at an AT_MOST limit.
                width = widthSpecSize;
                height = videoHeight * widthSpecSize / videoWidth;
                if ((heightSpecMode == Integer.MIN_VALUE) && (height > heightSpecSize)) {
                    height = heightSpecSize;
                }
            }
            else if (heightSpecMode == View.MeasureSpec.EXACTLY)
            {
                height = heightSpecSize;
                width = videoWidth * heightSpecSize / videoHeight;
                if ((widthSpecMode == Integer.MIN_VALUE) && (width > widthSpecSize)) {
                    width = widthSpecSize;
                }
            }
            else
            {
                // Neither side is fixed, so it starts from the video's own size. It then scales
                // down to fit an AT_MOST height first and an AT_MOST width second, keeping the
                // ratio each time.
                width = videoWidth;
                height = videoHeight;
                if ((heightSpecMode == Integer.MIN_VALUE) && (height > heightSpecSize))
                {
                    height = heightSpecSize;
                    width = videoWidth * height / videoHeight;
                }
                if ((widthSpecMode == Integer.MIN_VALUE) && (width > widthSpecSize)) {
                    width = widthSpecSize;
                    height = videoHeight * width / videoWidth;
                }
            }
        }
        setMeasuredDimension(width, height);
    }

    public boolean onTouchEvent(MotionEvent ev)
    {
        // Hides the controller and returns false, so the touch is not consumed and reaches other
        // views.
        if ((isInPlaybackState()) && (mediaController != null)) {
            hideMediaController();
        }
        return false;
    }

    public boolean onTrackballEvent(MotionEvent ev)
    {
        if ((isInPlaybackState()) && (mediaController != null)) {
            hideMediaController();
        }
        return false;
    }

    /**
     * targetState becomes PAUSED even when nothing is playing yet, so a later onPrepared does not
     * start playback.
     */
    public void pause()
    {
        if ((isInPlaybackState()) && (mediaPlayer.isPlaying()))
        {
            mediaPlayer.pause();
            currentState = STATE_PAUSED;
        }
        targetState = STATE_PAUSED;
    }

    /**
     * Before preparation the position is stored, and onPrepared or a surface size change applies
     * it.
     */
    public void seekTo(int msec)
    {
        if (isInPlaybackState())
        {
            mediaPlayer.seekTo(msec);
            seekWhenPrepared = 0;
        }
        else
        {
            seekWhenPrepared = msec;
        }
    }

    public void setMediaController(MediaController controller)
    {
        // Hides the old controller, attaches the new one and starts it invisible. The controller
        // is enabled only once playback can run.
        if (mediaController != null) {
            mediaController.hide();
        }
        mediaController = controller;
        mediaController.setVisibility(View.INVISIBLE);
        attachMediaController();
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l)
    {
        completionListener = l;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener l)
    {
        errorListener = l;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener l)
    {
        infoListener = l;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l)
    {
        preparedListener = l;
    }

    public void setShouldRequestAudioFocus(boolean shouldRequestAudioFocus)
    {
        this.shouldRequestAudioFocus = shouldRequestAudioFocus;
    }

    public void setVideoPath(String path)
    {
        setVideoURI(Uri.parse(path));
    }

    /**
     * Clears the headers and any pending seek, then tries to open the video. The open is a no-op
     * until the Surface exists. Layout is requested so the view can be resized for the new video.
     */
    public void setVideoURI(Uri uri)
    {
        videoUri = uri;
        headers = null;
        seekWhenPrepared = 0;
        openVideo();
        requestLayout();
        invalidate();
    }

    /**
     * Records PLAYING as the target even before preparation, so onPrepared or a surface size
     * change starts playback later.
     */
    public void start()
    {
        if (isInPlaybackState())
        {
            mediaPlayer.start();
            currentState = STATE_PLAYING;
        }
        targetState = STATE_PLAYING;
    }
}
