/*
 * Plays a camera's live stream through a libVLC media player, using an RTSP or MP4 URL. The choice
 * follows the same condition that getPlayingMethodHint reports. Still images go through
 * setMiniature, either from the cache or from a fresh snapshot request, and a VLC stop error
 * triggers a restart.
 */
package com.pelrafen.an.util.players;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.pelrafen.an.App;
import com.pelrafen.an.model.VideoStreamInfo;

import org.videolan.libvlc.Media;

import timber.log.Timber;

public class PlayerLiveVLC extends PlayerBaseVlc {

    @Override
    public void setVideoStream(@NonNull VideoStreamInfo videoStreamInfo, String cameraName) {
        super.setVideoStream(videoStreamInfo, cameraName);

        Timber.i("⚫ INIT %s [%s]", getClass().getSimpleName(), this.cameraName);
    }

    @Override
    public void play() {
        super.play();

        String url;

        // RTSP is used only when both useRTSP and isRtspEnabled hold; otherwise the URL is an MP4
        // one built from size and fps. The fps label shows which transport was chosen.
        if (useRTSP && isRtspEnabled) {
            url = App.getClient().commonMediaUrl().videoRTSP(App.getClient().getRtspPort(), videoStreamId);
            if (fpsView != null) {
                fpsView.setText("RTSP");
            }
        } else {
            url = App.getClient().commonMediaUrl().video(videoStreamId, videoSize, targetFps, "mp4");
            if (fpsView != null) {
                fpsView.setText("MP4");
            }
        }

        Timber.d("video url: %s", url);
        final Media mRtspMedia = new Media(App.libVLC, Uri.parse(url));
        mMediaPlayer.setMedia(mRtspMedia);
        // The local Media reference is released once it has been handed to the player.
        mRtspMedia.release();
        mMediaPlayer.play();
    }

    @Override
    public void stop() {
        // Swaps in the cached still before the base stop, so the view keeps showing an image.
        hideMiniature();
        showCachedSnapshot();

        super.stop();
    }

    @Override
    public void showCachedSnapshot() {
        if (cachedSnapshot != null && mVideoView != null)
            setMiniature(cachedSnapshot);
    }

    @Override
    protected void onError(int what, String message) {
        super.onError(what, message);
        // A VLC stop error restarts playback by calling stop and then play.
        if (what == VLC_ERROR_STOP) {
            stop();
            play();
        }
    }

    @Override
    public void showSnapshot() {
        super.showSnapshot();

        // Only one snapshot request runs at a time. The cached image is shown first and the
        // fetched one when it loads; errors are ignored.
        if (getSnapshotSbn.isDisposed())
            getSnapshotSbn = getSnapshot()
                    .doOnSubscribe(sub -> {
                        showCachedSnapshot();
                        Timber.d("setMiniature get from cache of %s", cameraName);
                    })
                    .subscribe(bitmapVideoFrame -> {
                        Timber.d("setMiniature loaded for %s", cameraName);
                        setMiniature(bitmapVideoFrame.getBitmap());
                    }, e -> {
                    });
    }

    @Override
    protected String getPlayingMethodHint() {
        return (useRTSP && isRtspEnabled) ? "FFMPEG (RTSP)\n" : "FFMPEG (MP4)\n";
    }
}
