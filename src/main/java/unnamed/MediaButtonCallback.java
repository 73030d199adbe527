/*
 * Routes headset and media-button events from a media session to the talk service. A configured
 * push-to-talk key goes to mediaKeyHandler, but only when paired peers exist. Otherwise, when the
 * "headset_ptt" flag is on, play/pause starts or toggles talking, and the headset hook drives
 * press/release through the shared PttState. Returning true consumes the event; false leaves it to
 * the system.
 */
package unnamed;

import android.content.Intent;
import android.media.session.MediaSession;
import android.view.KeyEvent;

import app.britetro.talk.TalkService;

public final class MediaButtonCallback extends MediaSession.Callback {
   public final TalkService service;

   public MediaButtonCallback(TalkService service) {
      this.service = service;
   }

   @Override
   public final boolean onMediaButtonEvent(Intent intent) {
      KeyEvent event = (KeyEvent)intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
      if (event == null) {
         return false;
      } else {
         int want = TalkUtils.learnedKey(this.service.network.settings);
         // Both key codes are normalized before comparing; a stored 0 means no key is configured,
         // and disallowed keys are skipped.
         if (want != 0 && !TalkUtils.isDisallowed(want) && TalkUtils.normalizeKeyCode(event.getKeyCode()) == TalkUtils.normalizeKeyCode(want) && PairStore.hasPairs(this.service)) {
            return this.service.mediaKeyHandler.onKey(event, new ServiceTask((byte)2));
         } else if (!this.service.network.settings.getUiFlag("headset_ptt")) {
            return false;
         } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
               TalkManager e = this.service.engine;
               PttState p = this.service.pttState;
               long now = event.getEventTime();
               int rep = event.getRepeatCount();
               boolean live = e != null && e.isTalking();
               int act = 0;
               // Only the first down event of a press counts, and a press within 400 ms of the
               // last accepted one is dropped; a negative lastPress means none yet. Act 2 starts
               // talking when nothing outgoing is live, and act 3 toggles a live one.
               if (rep <= 0 && (p.lastPress < 0L || now - p.lastPress >= 400L)) {
                  p.lastPress = now;
                  act = live ? 3 : 2;
               }

               if (e != null && act == 2) {
                  synchronized(e) {
                     // startTalkTo runs while holding the engine's monitor.
                     e.startTalkTo(null);
                  }
                  return true;
               }

               if (e != null && act == 3) {
                  e.releaseTalk();
                  return true;
               }
            }

            // Up events and debounced presses are still consumed.
            return true;
         } else if (event.getKeyCode() != KeyEvent.KEYCODE_HEADSETHOOK) {
            return false;
         } else {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
               PttState p = this.service.pttState;
               long now = event.getDownTime();
               // Repeated down events are ignored until a release clears pressed.
               if (!p.pressed) {
                  p.pressed = true;
                  p.handled = false;
                  p.downTime = now;
                  this.service.handler.removeCallbacks(this.service.longPressRunnable);
                  // Any pending long-press runnable is removed first, so only one is scheduled, 300
                  // ms after the key's down time on the uptime clock.
                  this.service.handler.postAtTime(this.service.longPressRunnable, event.getDownTime() + 300L);
               }
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
               this.service.releasePtt();
            }

            return true;
         }
      }
   }
}
