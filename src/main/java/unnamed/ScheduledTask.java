/*
 * Runs one deferred step of the talk feature on whichever thread executes it, choosing the step by
 * the kind byte. The first, second and owner slots hold different objects for each kind: an
 * activity or holder, a session or socket, device info, a URL and error, or plain strings. Kinds 0
 * to 4 install or clear the verification and SAS flows on TalkActivity. Kind 5 posts a lookup
 * result to the activity's handler, 6 handles a ticket reply, 7 may rotate a group epoch, 8 stops
 * a connection and quits a looper, and the default forwards strings to listeners.
 */
package unnamed;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import app.britetro.talk.TalkActivity;
import app.britetro.talk.TalkService;


/**
 * The casts in run must match the objects given to the constructor for that kind, or run throws
 * ClassCastException.
 */
public final class ScheduledTask implements Runnable {

   public final byte kind;
   public final Object first;
   public final Object second;
   public final Object owner;

   public ScheduledTask(Object owner, Object first, Object second, byte kind) {
      this.kind = kind;
      this.owner = owner;
      this.first = first;
      this.second = second;
   }

   /**
    * Always builds a kind-9 task, which reaches the default branch; the third string is stored in
    * owner and becomes the third onEvent argument.
    */
   public ScheduledTask(String first, String second, String third) {
      this.kind = 9;
      this.first = first;
      this.second = second;
      this.owner = third;
   }

   /**
    * Always clears the group's rotationScheduled flag first. It rotates only if the manager still
    * maps the group id to this same OpenGroup, the group is neither closed nor ready, and this
    * device's member id selfId is the group's owner member.
    */
   private final void checkEpochRotation() {
      ((OpenGroup)this.first).rotationScheduled = false;
      Object current = ((GroupSyncManager)this.owner).groupsById.get((String)this.second);
      OpenGroup session = (OpenGroup)this.first;
      if(current == session && !session.crypto.isClosed() && !session.crypto.isReady()) {
         GroupMember ownerMember = session.crypto.findOwnerMember();
         if(ownerMember != null && session.crypto.selfId.equals(ownerMember.id)) {
            GroupSyncManager manager = (GroupSyncManager)this.owner;
            GroupSession group = session.crypto;
            long epoch;
            // Version and key epoch are read together under the group lock. The new epoch is the
            // version, raised to keyEpoch + 1 when it does not pass keyEpoch: version 3 with
            // keyEpoch 5 gives 6, and version 7 with keyEpoch 5 stays 7.
            synchronized(group) {
               epoch = group.version;
               long keyEpoch = group.keyEpoch;
               if(epoch <= keyEpoch) {
                  epoch = 1L + keyEpoch;
               }
            }

            // rotateEpoch runs after the group lock has been released.
            manager.rotateEpoch(session, epoch);
         }
      }
   }

   @Override
   public final void run() {
      switch(this.kind) {
      case 0: {
         TalkActivity activity = (TalkActivity)((ReportTask)this.owner).context;
         // The flow is set before updateServiceFlag so the flag sees it, and the start task is
         // then scheduled on the session with no delay.
         activity.joinFlow = (JoinSession)this.first;
         activity.joinIdentity = (PairingIdentity)this.second;
         ((TalkActivity)((ReportTask)this.owner).context).updateServiceFlag();
         JoinSession session = (JoinSession)this.first;
         session.schedulePoll(0L, new JoinTask(session, (byte)0));
         return;
      }
      case 1: {
         JoinSession session = (JoinSession)this.first;
         TalkActivity activity = (TalkActivity)this.owner;
         // The identity check drops results from a flow that was replaced or cleared in the
         // meantime, so stale errors never re-enable buttons.
         if(session == activity.joinFlow) {
            View yesButton = activity.sasYesBtn;
            if(yesButton != null) {
               yesButton.setEnabled(true);
            }

            View noButton = activity.sasNoBtn;
            if(noButton != null) {
               noButton.setEnabled(true);
            }

            activity.toast(activity.errorText((String)this.second));
         }

         return;
      }
      case 2: {
         JoinSession session = (JoinSession)this.first;
         TalkActivity activity = (TalkActivity)this.owner;
         if(session == activity.joinFlow) {
            activity.joinFlow = null;
            activity.joinIdentity = null;
            ((TalkActivity)this.owner).updateServiceFlag();
            TalkActivity target = (TalkActivity)this.owner;
            target.pendingCode = null;
            target.pendingToken = null;
            target.pastedCode = null;
            target.pastedToken = null;
            // A new Intent built from only a context and class carries no extras, so later
            // getIntent calls no longer see the earlier request.
            target.setIntent(new Intent((TalkActivity)this.owner, TalkActivity.class));
            ((TalkActivity)this.owner).startTalking(((PairingIdentity)this.second).id);
         }

         return;
      }
      case 3: {
         TalkActivity activity = ((TalkMenuTask)this.owner).activity;
         activity.inviteFlow = (InviteSession)this.first;
         activity.inviteIdentity = (PairingIdentity)this.second;
         ((TalkMenuTask)this.owner).activity.updateServiceFlag();
         InviteSession session = (InviteSession)this.first;
         session.schedule(0L, new InviteTask(session, (byte)0));
         return;
      }
      case 4: {
         InviteSession session = (InviteSession)this.first;
         TalkActivity activity = (TalkActivity)this.owner;
         // Same staleness guard as kind 2, applied to the invite flow.
         if(session == activity.inviteFlow) {
            activity.inviteFlow = null;
            activity.inviteIdentity = null;
            ((TalkActivity)this.owner).updateServiceFlag();
            ((TalkActivity)this.owner).startTalking(((PairingIdentity)this.second).id);
         }

         return;
      }
      case 5: {
         TalkActivity activity = (TalkActivity)this.owner;
         UpdateInfo result = TalkNetwork.fetchUpdate(activity);
         if(result != null) {
            // A null lookup posts nothing; otherwise the result goes back to the activity's
            // handler wrapped in a kind-5 DispatchTask.
            activity.handler.post(new DispatchTask(this, result, (byte)5));
         }

         return;
      }
      case 6: {
         ConnectTask task = (ConnectTask)this.owner;
         TalkManager state = task.manager;
         Peer target = task.target;
         // The attempt captured in the task is compared with target.generation under the state lock,
         // so replies from a superseded attempt change nothing.
         int attempt = task.attempt;
         String url = (String)this.first;
         NetworkException error = (NetworkException)this.second;
         if(error != null) {
            synchronized(state) {
               if(attempt == target.generation) {
                  target.lastError = "ticket ".concat(error.reason);
                  int status = error.httpStatus;
                  String reason = error.reason;
                  // A 404 not_found or 401 unknown_phone counts as a rejected ticket. A target
                  // that is not ready fails and returns with no retry. A ready target also queues
                  // a TicketTask for its requestId, then gets the same status reset and retry as
                  // any other error.
                  if(status == 404 && "not_found".equals(reason) || error.httpStatus == 401 && "unknown_phone".equals(reason)) {
                     if(!target.isGroup()) {
                        state.onUnpaired((PairPeer)target, "ticket");
                        return;
                     }

                     GroupSyncManager sessions = state.groupController;
                     if(sessions != null) {
                        String requestId = ((GroupPeer)target).groupId;
                        sessions.post(new GroupGoneTask(sessions, "ticket", requestId, (byte)1));
                     }
                  }

                  state.setState(target, 0);
                  state.scheduleReconnect(target);
               }
            }
         } else {
            synchronized(state) {
               if(attempt == target.generation && state.started && !target.removed) {
                  // A URL refused by the host policy is counted in badUrlCount and retried like a
                  // failed connect.
                  if(!CryptoUtil.isAllowedUrl(url, state.serverHost, target.isGroup())) {
                     ++state.badUrlCount;
                     target.lastError = "bad ws_url";
                     state.setState(target, 0);
                     state.scheduleReconnect(target);
                  } else {
                     try {
                        // The socket callback gets the same attempt number, target and state as
                        // this task.
                        target.socket = state.host.service.network.httpClient.openSocket(url, new RequestCallback(attempt, target, state));
                     } catch (Exception e) {
                        target.socket = null;
                        target.lastError = "connect";
                        state.setState(target, 0);
                        state.scheduleReconnect(target);
                     }
                  }
               }
            }
         }

         return;
      }
      case 7:
         this.checkEpochRotation();
         return;
      case 8: {
         TalkManager state = (TalkManager)this.first;
         if(state != null) {
            // The looper quit below runs whether stop succeeds, throws, or state is null.
            try {
               state.stop();
               TalkService service = (TalkService)this.owner;
               service.saveState(state);
            } catch (Throwable ignored) {
               // errors while shutting down are ignored so the looper still quits
            }
         }

         ((Looper)this.second).quit();
         return;
      }
      default:
         // Iterating a CopyOnWriteArraySet walks a snapshot, so listeners added or removed inside
         // onEvent do not disturb this loop.
         for(PairingCallbacks listener : TalkService.listeners) {
            listener.onEvent((String)this.first, (String)this.second, (String)this.owner);
         }

         return;
      }
   }
}
