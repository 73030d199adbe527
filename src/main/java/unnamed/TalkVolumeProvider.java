/*
 * Turns volume-key presses sent to a media session into either a talk-service action or an
 * ordinary volume change. The provider is relative (control type 1, max 100, current 50), so it
 * only receives press directions. Press timing lives in the service's shared lastVolumeKeyAt field.
 */
package unnamed;

import android.content.Context;
import android.media.AudioManager;
import android.media.VolumeProvider;
import android.os.SystemClock;

import app.britetro.talk.TalkService;

public final class TalkVolumeProvider extends VolumeProvider {
   public final TalkService service;
   public final int direction;

   public TalkVolumeProvider(TalkService svc, int direction) {
      super(VolumeProvider.VOLUME_CONTROL_RELATIVE, 100, 50);
      this.service = svc;
      this.direction = direction;
   }

   @Override
   public final void onAdjustVolume(int direction) {
      if (direction != 0) {
         long now = SystemClock.uptimeMillis();
         boolean rapid = now - this.service.lastVolumeKeyAt < 450L;
         // lastVolumeKeyAt is updated on every nonzero press, including ignored ones, so a key
         // pressed repeatedly at short gaps keeps counting as rapid.
         this.service.lastVolumeKeyAt = now;
         AudioManager am = (AudioManager)this.service.getSystemService(Context.AUDIO_SERVICE);
         // The configured direction posts a service action; presses closer than 450 ms are ignored
         if (direction == this.direction && !this.service.isAudioBusy()) {
            if (!rapid) {
               this.service.handler.post(new ServiceTask((byte) 0));
            }
            return;
         }

         try {
            int stream = AudioManager.STREAM_MUSIC;
            // Mode 2 is in-call and mode 3 is in-communication, so during calls the voice-call
            // stream (0) is adjusted instead of the music stream (3).
            if (am.getMode() == AudioManager.MODE_IN_CALL) {
               stream = AudioManager.STREAM_VOICE_CALL;
            } else if (am.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
               stream = AudioManager.STREAM_VOICE_CALL;
            }

            // Any positive direction raises the volume and any negative one lowers it; flags 0
            // means no volume UI is shown.
            am.adjustStreamVolume(stream, direction > 0 ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, 0);
         } catch (Throwable ignored) {
         }
      }
   }
}
