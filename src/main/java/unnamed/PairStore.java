/*
 * Stores pairings, groups, history, the outbox, counters and settings in the private "talk"
 * preferences, with message audio as files under files/rec, and also serves as a callback object
 * whose behaviour is chosen by kind. A kind 5 instance built from a Context keeps the preferences
 * in holder and the application context in payload, and its constructor migrates the legacy keys
 * before any other call. Other kinds carry an activity, a service or a TalkManager with its
 * session, and send group events, recorder status, audio frames and the end of a recording to that
 * screen or network session. Read-modify-write methods are synchronized on the instance, so they
 * are serialized only among callers that share one store.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import app.britetro.talk.R;
import app.britetro.talk.TalkActivity;
import app.britetro.talk.TalkService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The constructor fixes kind, and each method casts holder and payload according to it: 5 is the
 * preference store, 6 a send/receive key pair, 3 a live talk session, 0 and 1 group listeners. Any other
 * kind casts holder to TalkActivity in apply and to TalkService in onStatus.
 */
public final class PairStore implements Action {
	/**
	 * Decides which branch of each callback runs and how holder and payload must be cast; a
	 * mismatched pair fails with ClassCastException.
	 */
	public final byte kind;
	public final Object holder;
	public final Object payload;

	/**
	 * The send key goes into payload and the receive key into holder, the reverse of the argument order.
	 */
	public PairStore(byte[] sendKey, byte[] receiveKey) { kind = 6; payload = sendKey; holder = receiveKey; }

	/**
	 * The caller must pass holder and payload of the types the chosen kind casts to.
	 */
	public PairStore(Object holder, Object payload, byte kind) { this.kind = kind; this.holder = holder; this.payload = payload; }

	public PairStore(Context context) {
		kind = 5;
		payload = context.getApplicationContext();
		// Preferences are opened from the application context, which payload also keeps, so the
		// store does not hold on to the Context it was given.
		holder = ((Context) payload).getSharedPreferences("talk", Context.MODE_PRIVATE);
		// migrates the legacy single-pair keys into the multi-pair keys,
		// or records the time of a failed migration
		synchronized (this) {
			// All four current values go to the migration helper; a null result leaves the
			// preferences untouched.
			LegacyMigration m = Base64Util.migrateLegacy(((SharedPreferences) holder).getString("pair", null), ((SharedPreferences) holder).getString("hist", null), ((SharedPreferences) holder).getString("pheard", null), ((SharedPreferences) holder).getString("pairs", null));
			if (m != null) {
				// commit is synchronous, so the migration or the failure time is on disk before
				// the constructor returns.
				if (m.failed) ((SharedPreferences) holder).edit().putLong("n_migrate_failed", System.currentTimeMillis()).commit();
				else ((SharedPreferences) holder).edit().putString("pairs", m.pairs).putString("hists", m.hists).putString("pheard_m", m.pheard).putString("seen", m.seen)
					.remove("pair").remove("hist").remove("pheard").putLong("n_migrated_at", System.currentTimeMillis()).commit();
			}
		}
	}

	/**
	 * Returns an empty string, never null, when "me" is unset.
	 */
	public String getMe() { return ((SharedPreferences) holder).getString("me", ""); }
	/*
	 * Identity / pairing
	 */

	public synchronized void savePair(PairRecord record) {
		// Works on a freshly parsed list and writes the whole list back, so concurrent edits are
		// serialized only through this instance's lock.
		ArrayList<PairRecord> pairs = getPairs();
		boolean replaced = false;
		// The loop does not stop at the first match, so every entry with the same pairId is
		// replaced by the record.
		for (int i = 0; i < pairs.size(); i++) if (pairs.get(i).pairId.equals(record.pairId)) { pairs.set(i, record); replaced = true; }
		// A pairId not yet stored is appended at the end.
		if (!replaced) pairs.add(record);
		((SharedPreferences) holder).edit().putString("pairs", Base64Util.encodePairs(pairs)).commit();
	}

	/**
	 * Parses the stored string on every call; changes to the returned list are saved only when
	 * encoded back under "pairs".
	 */
	public synchronized ArrayList<PairRecord> getPairs() { return Base64Util.parsePairs(((SharedPreferences) holder).getString("pairs", null)); }

	public synchronized ArrayList<GroupRecord> getGroups() { return Base64Util.parseGroups(((SharedPreferences) holder).getString("groups", null)); }

	/**
	 * The parser gets the current time together with the stored "gpend" string.
	 */
	public synchronized ArrayList<PendingInvite> getPendingGroups() { return Base64Util.parsePendingGroups(System.currentTimeMillis(), ((SharedPreferences) holder).getString("gpend", null)); }

	/**
	 * True when a legacy pair, pairs, groups or pending groups are stored.
	 */
	public static boolean hasStoredPairs(SharedPreferences sp) {
		if (sp.getString("pair", null) != null) return true;
		// Only values longer than four characters count, so a short stored value of "pairs",
		// "groups" or "gpend" is treated as nothing paired.
		return (sp.getString("pairs", null) != null && sp.getString("pairs", null).length() > 4)
			|| (sp.getString("groups", null) != null && sp.getString("groups", null).length() > 4)
			|| (sp.getString("gpend", null) != null && sp.getString("gpend", null).length() > 4);
	}

	public static boolean hasPairs(Context context) {
		return hasStoredPairs(context.getApplicationContext()
			.getSharedPreferences("talk", Context.MODE_PRIVATE));
	}

	/**
	 * False when listening is switched off or nothing is paired.
	 */
	public static boolean isListening(Context context) {
		SharedPreferences sp = context.getApplicationContext()
			.getSharedPreferences("talk", Context.MODE_PRIVATE);
		// The user switch is checked first; when it is off, the stored pairs are not looked at.
		if (sp.getBoolean("ui_listen_off", false)) return false;
		return hasStoredPairs(sp);
	}

	public synchronized PairRecord findPair(String pairId) {
		ArrayList<PairRecord> pairs = getPairs();
		// Returns the first entry with that id, or null if none matches.
		for (int i = 0, n = pairs.size(); i < n; i++) if (pairs.get(i).pairId.equals(pairId)) return pairs.get(i);
		return null;
	}

	/**
	 * Updates the stored name and type of one pair if they changed.
	 */
	public synchronized void updatePairLabels(String pairId, String name, String type) {
		ArrayList<PairRecord> pairs = getPairs();
		boolean changed = false;
		for (int i = 0, n = pairs.size(); i < n; i++) {
			PairRecord rec = pairs.get(i);
			if (!rec.pairId.equals(pairId)) continue;
			// A null or empty name never overwrites the stored one.
			if (name != null && name.length() > 0 && !name.equals(rec.peerName)) { rec.peerName = name; changed = true; }
			// A null type is ignored, but an empty type does replace a stored one.
			if (type != null && !type.equals(rec.type)) { rec.type = type; changed = true; }
		}
		// Writes only when a field actually changed, which avoids a synchronous commit per call.
		if (changed) ((SharedPreferences) holder).edit().putString("pairs", Base64Util.encodePairs(pairs)).commit();
	}

	public synchronized void removePair(String pairId) {
		ArrayList<PairRecord> pairs = getPairs();
		// Walks backwards so that removing an entry does not shift the indexes still to be
		// checked.
		for (int i = pairs.size() - 1; i >= 0; i--) if (pairs.get(i).pairId.equals(pairId)) pairs.remove(i);
		((SharedPreferences) holder).edit().putString("pairs", Base64Util.encodePairs(pairs)).commit();
		// Runs inside this method's lock, so the history, heard and seen entries of the pair are
		// removed together with the pair.
		removeHistory(pairId);
	}

	/** Removes the history of one contact including the saved audio files. */
	public synchronized void removeHistory(String pairId) {
		LinkedHashMap<String, ArrayList<Snapshot>> all = getHistories();
		ArrayList<Snapshot> removed = all.remove(pairId);
		LinkedHashMap<String, Long> ph = getPheard(); ph.remove(pairId);
		LinkedHashMap<String, Long> seen = getSeen(); seen.remove(pairId);
		((SharedPreferences) holder).edit().putString("hists", Base64Util.encodeHistories(all)).putString("pheard_m", Base64Util.encodePheard(ph)).putString("seen", Base64Util.encodeSeen(seen)).commit();
		// Files are deleted only after the preferences are committed; only entries with hasAudio have
		// an audio file, named by toHex16 of their msgId.
		if (removed != null) for (Snapshot s : removed) if (s.hasAudio) new File(getRecDir(), TalkUtils.toHex16(s.msgId)).delete();
	}

	/*
	 * History, stored under one key ("hists").
	 */

	public synchronized LinkedHashMap<String, ArrayList<Snapshot>> getHistories() {
		String json = ((SharedPreferences) holder).getString("hists", null);
		LinkedHashMap<String, ArrayList<Snapshot>> all = new LinkedHashMap<String, ArrayList<Snapshot>>();
		Map<String, Object> obj = CryptoUtil.parseJson(json);
		if (obj != null) for (String pairId : obj.keySet()) {
			// Entries whose id fails isValidId are dropped here and vanish the next time histories
			// are saved.
			if (Base64Util.isValidId(pairId)) all.put(pairId, Base64Util.toHistoryList(obj.get(pairId)));
		}
		return all;
	}

	public synchronized List<Snapshot> getHistory(String pairId) {
		List<Snapshot> list = getHistories().get(pairId);
		// A missing pair yields a new empty list that is not stored, so adding to it saves
		// nothing.
		return list == null ? new ArrayList<Snapshot>() : list;
	}

	public synchronized LinkedHashMap<String, Long> getPheard() { return Base64Util.parsePheard(((SharedPreferences) holder).getString("pheard_m", null)); }

	/**
	 * @param doneIds message ids stored under "done"
	 * Saves the histories, the done list and the heard map; writes new
	 * audio files and deletes files no entry refers to any more.
	 */
	public synchronized void saveAll(LinkedHashMap<String, ArrayList<Snapshot>> histories, long[] doneIds, LinkedHashMap<String, Long> heard) {
		// audio files: write new ones, delete orphans
		HashSet<String> known = new HashSet<String>();
		File dir = getRecDir();
		// Every hasAudio entry across all pairs marks its file as known; histories must therefore
		// hold every pair, or the audio of the omitted pairs is deleted below.
		for (ArrayList<Snapshot> list : histories.values()) for (Snapshot snapshot : list) {
			if (!snapshot.hasAudio) continue;
			String name = TalkUtils.toHex16(snapshot.msgId);
			known.add(name);
			File file = new File(dir, name);
			// Existing files are never rewritten, and entries without payload only keep their file
			// from deletion.
			if (snapshot.audio == null || file.exists()) continue;
			try {
				FileOutputStream stream = new FileOutputStream(file);
				try { stream.write(snapshot.audio); } finally { stream.close(); }
			} catch (Exception fullOrGone) { file.delete(); }
		}
		File[] files = dir.listFiles();
		// Any file in the rec directory that no entry names is removed.
		if (files != null) for (File file : files) if (!known.contains(file.getName())) file.delete();
		SharedPreferences.Editor editor = ((SharedPreferences) holder).edit().putString("hists", Base64Util.encodeHistories(histories));
		ArrayList<String> done = new ArrayList<String>();
		// Each done id is stored as its toHex16 string, the same form used for audio file
		// names.
		for (long id : doneIds) done.add(TalkUtils.toHex16(id));
		editor.putString("done", Base64Util.encodeDone(done));
		// apply writes asynchronously, unlike the commits used for pairs and the outbox.
		editor.putString("pheard_m", Base64Util.encodePheard(heard)).apply();
	}

	/**
	 * Stores the seen timestamp of a contact.
	 */
	public synchronized void markSeen(long newest, String pairId) {
		LinkedHashMap<String, Long> seen = getSeen();
		// Overwrites any earlier value for the pair, even a larger one.
		seen.put(pairId, newest);
		((SharedPreferences) holder).edit().putString("seen", Base64Util.encodeSeen(seen)).apply();
	}

	/*
	 * Audio files of the history (files/rec/<msgId>).
	 */

	public File getRecDir() {
		File dir = new File(((Context) payload).getFilesDir(), "rec");
		// Creates the directory on first use, so callers always get a directory path.
		if (!dir.isDirectory()) dir.mkdirs();
		return dir;
	}

	/** Reads the saved audio of one message; null if it is missing or too large. */
	public byte[] readAudio(long msgId) {
		File file = new File(getRecDir(), TalkUtils.toHex16(msgId));
		// The 2000000-byte limit is checked on the file length first and enforced again while
		// reading.
		if (!file.isFile() || file.length() > 2000000L) return null;
		try {
			return HttpsTransport.readLimited(new FileInputStream(file), 2000000);
		} catch (Exception gone) { return null; }
	}

	/** A number stored under "n_" + key. */
	public long getCounter(String key) { return ((SharedPreferences) holder).getLong("n_".concat(key), 0L); }

	/**
	 * UI flags, stored under "ui_" + name. */
	public void setUiFlag(String name, boolean value) { ((SharedPreferences) holder).edit().putBoolean("ui_".concat(name), value).apply(); }
	/**
	 * An unset flag reads as false.
	 */
	public boolean getUiFlag(String name) { return ((SharedPreferences) holder).getBoolean("ui_".concat(name), false); }

	/**
	 * The value comes before the key, the reverse of setSetting.
	 */
	public void setCounter(long value, String key) { ((SharedPreferences) holder).edit().putLong("n_".concat(key), value).apply(); }

	/*
	 * Pending outbox, stored under one key ("pend").
	 */

	public synchronized ArrayList<PendingPair> getPending() { return Base64Util.parsePending(((SharedPreferences) holder).getString("pend", null)); }

	/**
	 * Saved with a synchronous commit, so the outbox is on disk when this returns.
	 */
	public synchronized void setPending(ArrayList<PendingPair> list) { ((SharedPreferences) holder).edit().putString("pend", Base64Util.encodePending(list)).commit(); }

	/** A string setting; null removes it. */
	public void setSetting(String key, String value) {
		SharedPreferences.Editor e = ((SharedPreferences) holder).edit();
		String name = "s_".concat(key);
		// A null value removes the "s_" key instead of storing null.
		if (value == null) e.remove(name); else e.putString(name, value);
		e.apply();
	}

	/** A string setting, or null if it is not set. */
	public String getSetting(String key) { return ((SharedPreferences) holder).getString("s_".concat(key), null); }

	public synchronized LinkedHashMap<String, Long> getSeen() {
		LinkedHashMap<String, Long> seen = new LinkedHashMap<String, Long>();
		Map<String, Object> obj = CryptoUtil.parseJson(((SharedPreferences) holder).getString("seen", null));
		if (obj != null) for (String pairId : obj.keySet()) {
			// A value that cannot be read as a number becomes 0 through the default.
			if (Base64Util.isValidId(pairId)) seen.put(pairId, CryptoUtil.getLong(obj, pairId, 0L));
		}
		return seen;
	}

	@Override
	public void apply(GroupSyncManager r) {
		switch (kind) {
		// Acts only while the activity shows the "join" screen: it resets the group state, posts a
		// GroupActionTask with code 0, then builds the "gjoin" screen with a placeholder code, a
		// hidden error view and a cancel button before handleJoinState fills it in.
		case 0: { TalkActivity t = ((PairClickListener)holder).activity; if ("join".equals(t.screen)) { t.groupSnapshot.state = new GroupState(); t.inviteSeen = false; r.post(new GroupActionTask(r, (String)payload, (byte)0));
			t.switchScreen("gjoin"); t.content.setGravity(Gravity.CENTER_HORIZONTAL); t.addToContent(t.logoBadge(), 30);
			TextView h = t.textLabel(t.getString(R.string.gj_t0), 21, true, TalkActivity.colorText); h.setGravity(Gravity.CENTER_HORIZONTAL); h.setTextAlignment(View.TEXT_ALIGNMENT_CENTER); t.addToContent(h, 14);
			TextView sub = t.textLabel(t.getString(R.string.gj_d), 14, false, TalkActivity.colorTextMuted); sub.setGravity(Gravity.CENTER_HORIZONTAL); sub.setTextAlignment(View.TEXT_ALIGNMENT_CENTER); t.addToContent(sub, 6);
			t.errorView = t.textLabel("", 13, false, TalkActivity.colorText); t.errorView.setBackground(TalkActivity.roundedRect(t.dp(10), TalkActivity.colorCardTop, TalkActivity.colorCardTop)); t.errorView.setPadding(t.dp(10), t.dp(7), t.dp(10), t.dp(7)); t.errorView.setVisibility(View.GONE); t.addToContent(t.errorView, 10);
			t.joinCodeView = t.textLabel("····", 50, true, TalkActivity.colorText); t.joinCodeView.setGravity(Gravity.CENTER_HORIZONTAL); t.joinCodeView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER); t.joinCodeView.setTextDirection(View.TEXT_DIRECTION_LTR); t.joinCodeView.setLetterSpacing(0.2f); t.addToContent(t.joinCodeView, 22);
			t.joinHint = t.textLabel(t.getString(R.string.gj_digits), 13.5f, false, TalkActivity.colorTextMuted); t.joinHint.setGravity(Gravity.CENTER_HORIZONTAL); t.joinHint.setTextAlignment(View.TEXT_ALIGNMENT_CENTER); t.addToContent(t.joinHint, 14);
			View cancel = t.actionButton(t.getString(R.string.cancel), false); cancel.setOnClickListener(new ScreenClickListener(t, (byte)8)); t.addToContent(cancel, 16);
			t.handleJoinState(); } } return;
		// Resets the group state like kind 0 but posts code 4 and builds no screen.
		case 1: { TalkActivity t = ((PromptClickListener)holder).activity; t.groupSnapshot.state = new GroupState(); t.inviteSeen = false; r.post(new GroupActionTask(r, (String)payload, (byte)4)); } return;
		// Same reset with code 5, with the activity itself as holder.
		default: { TalkActivity t = (TalkActivity)holder; t.groupSnapshot.state = new GroupState(); t.inviteSeen = false; r.post(new GroupActionTask(r, (String)payload, (byte)5)); } return;
		}
	}

	public void onStatus(int code, String detail, String note) {
		switch (kind) {
		case 3: {
			// The TalkManager's lock guards the session fields against the audio and end
			// callbacks.
			TalkManager t = (TalkManager)holder; TalkRequest state = (TalkRequest)payload; synchronized (t) {
			// Code 2 counts a rejection and notes the switch; code 3 marks the session silent with
			// the note or "mic " plus detail; code 1 writes "mic " plus detail only if no note is
			// set yet.
			if (code == 2) { t.micSwitchCount++; state.note = "switched " + (note == null ? "" : note); }

			else if (code == 3) { state.silent = true;

			state.note = note == null ? "mic " + detail : note; }

			else if (code == 1 && state.note.length() == 0) state.note = "mic " + detail; } }

		return;

		default: { TalkService t = (TalkService)holder;

		// A "learned" code 1 stores detail as "mic_src2" only when it differs from the saved
		// value; the event is then always passed on to the PairStore in payload.
		if (code == 1 && "learned".equals(note) && detail != null && !detail.equals(t.network.settings.getSetting("mic_src2"))) t.network.settings.setSetting("mic_src2", detail); ((PairStore)payload).onStatus(code, detail, note); } return; }
	}

	public void onEnd(int frames, boolean failed) {
		switch (kind) {
		case 3: {
			TalkManager t = (TalkManager)holder; TalkRequest state = (TalkRequest)payload; synchronized (t) {
			// Callbacks for a session that is no longer active are ignored; break leaves the
			// switch.
			if (t.talk != state) break;

			// Clears the active session and releases the floor before choosing the outcome; a
			// closed, cancelled or failed session only publishes its status.
			t.talk = null; if (t.pressTracker.pressed) t.pressTracker.release(); if (state.denied || state.cancelled || state.ended) t.publishStatus();

			else if (failed && state.packets == 0) { TalkManager.sendCancel(state); t.host.handleCommand(3, "no_mic"); t.playback.addCue(2); t.host.handleCommand(6, null); t.publishStatus(); }

			else if (state.silent) { t.silentCount++; t.lastTalk = "silent \u00b7 " + state.packets + " pkts \u00b7 " + state.bytesSent + " B \u00b7 " + state.note; TalkManager.sendCancel(state); t.host.handleCommand(3, "mic_silent"); t.playback.addCue(2); t.host.handleCommand(6, null); t.publishStatus(); }

			else { int lengthMs = Math.max(0, (frames - 1) * 20); Snapshot rec = new Snapshot(state.msgId, true, state.startedAt, lengthMs, 0, null);
			// sends the END frame carrying the recorded duration
			boolean sent; try { byte[] end = Protocol.encryptFrame(state.key, 3, state.msgId, state.packets + 1, state.floorReleased ? 1 : 0, 0, TalkUtils.formatDurationJson(lengthMs, frames).getBytes(TalkUtils.UTF_8)); sent = TalkManager.sendBinary(state.peer, end); if (sent) state.bytesSent += end.length; }

			catch (Exception e) { sent = false; }

			// lengthMs is (frames - 1) * 20 and the status shows it divided by 1000 as seconds,
			// so 51 frames give 1000 and "1 s". The END frame uses packet number
			// packets + 1, the status counts packets + 2 packets, and delivery becomes 0 when
			// END was sent and 4 when it was not.
			rec.delivery = sent ? 0 : 4; t.lastTalk = lengthMs / 1000 + " s \u00b7 " + (state.packets + 2) + " pkts \u00b7 " + state.bytesSent + " B" + (state.note.length() > 0 ? " \u00b7 " + state.note : "") + (sent ? "" : " \u00b7 END not sent"); t.addHistory(state.peer, rec); t.publishStatus(); } } return; }

		// Forwards to the PairStore in payload.
		default: { ((PairStore)payload).onEnd(frames, failed); } return; }
	}

	public void onAudio(int chunks, byte[] data) {
		switch (kind) {
		case 3: {
			TalkManager t = (TalkManager)holder; TalkRequest state = (TalkRequest)payload; synchronized (t) {
			// Frames are dropped once the session ended or 3000 packets were sent, which caps one
			// recording.
			if (t.talk != state || state.denied || state.cancelled || state.ended || state.packets >= 3000) break;

			// floorReleased stays set once the floor was released, and packets is raised
			// before encryption, so the first audio frame is numbered 1.
			if (t.pressTracker.released) state.floorReleased = true; state.packets++; state.frames += chunks; try { byte[] packet = Protocol.encryptFrame(state.key, 2, state.msgId, state.packets, state.floorReleased ? 1 : 0, chunks, data); if (TalkManager.sendBinary(state.peer, packet)) {
			state.bytesSent += packet.length; }

			else if (state.peer.state == 2 && state.peer.socket != null) {
			// A failed send on a connection with status 2 and a handle counts a buffered failure,
			// cancels and ends the session as failed, then pings the connection; any other failure
			// ends it as offline.
			t.congestedCount++; TalkManager.sendCancel(state); t.failTalk(state, "failed"); t.sendPing(state.peer); }

			else { t.failTalk(state, "offline"); } } catch (Exception e) { t.failTalk(state, "failed"); } } break; }

		// Forwards to the PairStore in payload.
		default: { ((PairStore)payload).onAudio(chunks, data); } break; }
	}
}
