/*
 * Runs one of three jobs off the main thread. Kind 0 can register a name with the server, saves it
 * to the "me" preference only when that succeeds or was not asked for, and posts DispatchTask kind
 * 0 with any error code. Kind 1 closes the activity's verify flow if it is still current. The
 * default kind has GroupSyncManager refresh its member keys and publish its state.
 */
package unnamed;

import android.content.SharedPreferences;
import android.view.View;

import app.britetro.talk.TalkActivity;

public final class ActionTask implements Runnable {
    public final byte kind;
    public final Object target;
    public final Object data;
    public final String text;
    public final boolean flag;

    /**
     * Field meaning depends on the constructor used. Here text holds the application, flag decides
     * whether data holds the message, and data holds that message.
     */
    public ActionTask(GroupSyncManager target, String application, boolean registerOnServer, String message) {
        this.kind = 2;
        this.target = target;
        this.text = application;
        this.flag = registerOnServer;
        this.data = message;
    }

    public ActionTask(TalkActivity target, JoinSession flow, String error, boolean keepCode) {
        this.kind = 1;
        this.target = target;
        this.data = flow;
        this.text = error;
        this.flag = keepCode;
    }

    public ActionTask(TargetClickListener target, boolean register, String name, View v) {
        this.kind = 0;
        this.target = target;
        this.flag = register;
        this.text = name;
        this.data = v;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                String name = this.text;
                TalkActivity activity = ((TargetClickListener) this.target).activity;
                String code = null;
                if (this.flag) {
                    try {
                        // When flag is false, no request is sent, code stays null and the name is
                        // saved only on the device.
                        activity.network.initSigningKey().sendRequest("/api/talk/name", CryptoUtil.mapOf("name", name), true);
                    }
                    catch (NetworkException e) { code = TalkApiClient.errorReason(e); }
                    catch (Exception e) { code = "generic"; }
                }
                if (code == null) ((SharedPreferences) activity.network.settings.holder).edit().putString("me", name).apply();
                activity.handler.post(new DispatchTask(this, code, (byte) 0));
                return;
            }
            case 1: {
                String error = this.text;
                TalkActivity activity = (TalkActivity) this.target;
                // Ignored if the activity has already started a different verify flow.
                if (this.data == activity.joinFlow) {
                    activity.joinFlow = null;
                    activity.joinIdentity = null;
                    ((TalkActivity) this.target).updateServiceFlag();
                    // A null error returns to the home screen. Otherwise the join screen opens,
                    // with the pair code passed only when flag is set.
                    if (error == null) ((TalkActivity) this.target).showHome();
                    else ((TalkActivity) this.target).openJoin(this.flag ? ((JoinSession) this.data).pairCode : null, error);
                }
                return;
            }
            default: {
                GroupSyncManager m = (GroupSyncManager) this.target;
                // The message is passed only when flag is set; otherwise refreshMemberKeys
                // receives null.
                m.refreshMemberKeys(this.text, this.flag ? (String) this.data : null);
                m.publishState();
                return;
            }
        }
    }
}
