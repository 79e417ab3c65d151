/*
 * Base for players that draw decoded MJPEG frames into an ImageView or, in dewarp mode, a
 * DewarpView, with optional subtitles and a separate audio stream. setVideoStream creates the
 * per-stream MjpegUtils and AudioPlayer, and init binds the views, so both must run before frames
 * can be shown. Subclasses fill in playVideo and playAudio, hold their work in sbnVideoPlaying and
 * sbnAudioPlaying, and pass each frame to showVideoFrame, which draws it, updates the fps label
 * and renders subtitles. stop disposes both subscriptions, asks the server to stop audio if audio
 * was live, and releases the AudioPlayer.
 */
package com.pelrafen.an.util.players;

import android.graphics.PointF;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrafen.an.App;
import com.pelrafen.an.R;
import com.pelrafen.an.model.VideoStreamInfo;
import com.pelrafen.an.util.Preconditions;
import com.pelrafen.an.util.audio.AudioPlayer;
import com.pelrafen.an.util.video.BitmapVideoFrame;
import com.pelrafen.an.util.video.MjpegUtils;
import com.pelrafen.an.util.video.dewarper.DewarpView;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.schedulers.Schedulers;

import java.util.Set;

public abstract class PlayerBaseMjpeg extends PlayerBase {

    //
    //  variables
    //
    protected ImageView imageView = null;
    protected DewarpView dewarpView = null;
    protected TextView tvSubtitles;
    protected MjpegUtils mjpegUtils;
    protected AudioPlayer audioPlayer;
    /**
     * Starts out already disposed, so stop and stopPlayAudio can call dispose or isDisposed before
     * any playback has been started.
     */
    protected Disposable sbnVideoPlaying = Disposables.disposed();
    protected Disposable sbnAudioPlaying = Disposables.disposed();

    //
    //  Override methods
    //
    @Override
    public void setVideoStream(@NonNull VideoStreamInfo info, String resolution) {
        super.setVideoStream(info, resolution);
        mjpegUtils = new MjpegUtils(App.getClient(), videoStreamId);
        audioPlayer = new AudioPlayer();
    }

    @Override
    public void init(ViewGroup cameraContainer) {
        super.init(cameraContainer);
        imageView = cameraContainer.findViewById(R.id.cameraImage);
        dewarpView = cameraContainer.findViewById(R.id.dewarpView);
        tvSubtitles = cameraContainer.findViewById(R.id.tvSubtitles);
        Preconditions.checkIsTrue(imageView != null, "add imageView to layout!");
        imageView.setScaleType(scaleType);
        setDewarpEnabled(isDewarp);
    }

    @Override
    public void play() {
        super.play();
        if (fpsView != null) fpsView.setText("MJPEG");
        // After super.play, a player still in PLAYING or PREPARING is torn down through stop,
        // which disposes the running subscriptions.
        if (getPlayerState() == PlayerState.PLAYING || getPlayerState() == PlayerState.PREPARING) {
            stop();
        }
    }

    @Override
    public void stop() {
        if(tvSubtitles != null) tvSubtitles.setText("");
        sbnVideoPlaying.dispose();
        // stopPlayAudio runs while sbnAudioPlaying may still be live, so the audioStop request is
        // sent from this path when audio was playing.
        stopPlayAudio();
        // This is usually already disposed by stopPlayAudio; a second dispose on an RxJava
        // Disposable has no effect.
        sbnAudioPlaying.dispose();
        if (audioPlayer != null) audioPlayer.release();
        super.stop();
    }

    @Override
    public void destroy() {
        // Assumes init has run, because imageView is only assigned there.
        imageView.setImageBitmap(null);
        super.destroy();
    }

    @Override
    public PointF getContentSize() {
        // Reports the intrinsic size of the bitmap currently drawn, for example 1280x720 for a
        // 1280x720 frame, and falls back to the base size before any frame or view exists.
        return imageView == null || imageView.getDrawable() == null ? super.getContentSize() :
                new PointF(imageView.getDrawable().getIntrinsicWidth(), imageView.getDrawable().getIntrinsicHeight());
    }

    @Override
    public boolean isWithSound() {
        // The camera-to-mic map doubles as the source of the audio session id that stopPlayAudio
        // sends, so a stream only counts as having sound when it has an entry there.
        return App.hasClient() && videoStreamId != null
                && App.getClient().camerasVsMic().containsKey(videoStreamId);
    }

    @Override
    public void setMute(boolean mute) {
        // The flag is stored even when there is no sound, so it is already in place if sound
        // becomes available later.
        this.mute = mute;
        if(!isWithSound()) return;
        // Muting only drops the local audio subscription and sends no stop request; unmuting
        // restarts audio through playAudio.
        if(mute) { sbnAudioPlaying.dispose(); }
        else playAudio();
    }

    @Override
    public void setScaleType(ImageView.ScaleType scaleType) {
        super.setScaleType(scaleType);
        if(imageView != null) imageView.setScaleType(scaleType);
    }

    @Override
    public void setDewarpEnabled(boolean dewarp) {
        super.setDewarpEnabled(dewarp);
        if(imageView != null) imageView.setVisibility(!isDewarp ? View.VISIBLE : View.GONE);
        if(dewarpView != null) dewarpView.setVisibility(isDewarp ? View.VISIBLE : View.GONE);
    }

    //
    //  Implementation
    //
    protected void playVideo() {}
    protected void playAudio() {}

    protected void stopPlayAudio() {
        // An already disposed subscription means audio is not running, so no stop request is sent
        // and repeated calls are harmless.
        if(sbnAudioPlaying.isDisposed()) return;
        sbnAudioPlaying.dispose();
        String sessionId = App.getClient().camerasVsMic().get(videoStreamId);
        // The request uses the session id stored in the camera-to-mic map for this stream; both
        // its response and any error are ignored.
        App.getClient().media(videoStreamId).audioStop(sessionId)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(sbnAudioStop -> {
                    // The stop request is only registered for bulk disposal, so it does not
                    // replace the audio subscription field.
                    compositeDisposable.add(sbnAudioStop);
                }).subscribe(responseBody -> { },
                        throwable -> { });
    }

    protected void showVideoFrame(BitmapVideoFrame frame) {
        // Only one of the two views receives the frame, matching the visibility that
        // setDewarpEnabled sets.
        if(isDewarp) dewarpView.setImage(frame.getBitmap());
        else imageView.setImageBitmap(frame.getBitmap());
        countFps();

        // The label is only rewritten when the frame carries subtitles, so text from an earlier
        // frame stays until stop clears it.
        if(frame.getSubtitles() != null && tvSubtitles != null) {
            StringBuilder sb = new StringBuilder();
            Set<Integer> indexes = frame.getSubtitles().keySet();
            for(Integer subId : indexes) {
                // With several subtitle ids each block gets a header; ids {1, 2} with texts "a"
                // and "b" give "#1:\na\n#2:\nb\n", while a single id gives just "a\n".
                if (indexes.size() > 1) sb.append(String.format("#%d:\n", subId));
                // Turns the two-character sequence backslash-n in the subtitle text into a real
                // line break.
                sb.append(frame.getSubtitles().get(subId).replace("\\n", "\n"));
                sb.append("\n");
            }
            tvSubtitles.setText(sb.toString());
        }
    }

    protected void countFps() {
        if (fpsView == null) return;
        frameRateCalculator.incrementFrameCount();
        int fps = (int)Math.round(frameRateCalculator.getFrameRate());
        // INVISIBLE keeps the label's layout space; the text is still updated while hidden, so it
        // is current when shown.
        fpsView.setVisibility(prefFpsVisible && fps > 0 ? View.VISIBLE : View.INVISIBLE);
        fpsView.setText(fps + " fps");
    }

    @Override
    protected String getPlayingMethodHint() {
        return "MJPEG" + "\n";
    }
}
