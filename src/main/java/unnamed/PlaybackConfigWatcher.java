/*
 * An AudioPlaybackCallback that forwards playback-configuration changes to the service's media
 * session update, gated on the service's screenOff flag.
 */
package unnamed;

import android.media.AudioManager.AudioPlaybackCallback;

import app.britetro.talk.TalkService;

import java.util.List;

/**
 * Refreshes the talk service's media session when playback configuration
 * changes while the screen is off.
 */
public final class PlaybackConfigWatcher extends AudioPlaybackCallback {
    public final TalkService service;
    public PlaybackConfigWatcher(TalkService service) { this.service = service; }
    /**
     * The configs list is ignored; every change triggers the same refresh, and nothing happens
     * while screenOff is false.
     */
    @Override public final void onPlaybackConfigChanged(List configs) {
        if (service.screenOff) service.updateMediaSession();
    }
}
