/*
 * Runs the push-to-talk engine as a long-lived foreground service and is the point that outside
 * callers go through to reach it. Static entry points such as triggerTalk, toggleTalk,
 * setTransmitting and addListener find the running service through the volatile instance field,
 * and they do nothing when it is null. onCreate builds the notification channels, the foreground
 * notification, three named worker queues, the audio, screen and network watchers and the media
 * session, then posts a task to the engine queue; onDestroy tears these down and shuts the engine
 * at the front of its own queue. loadPairKeys derives pair keys into the engine with backoff
 * retries, and saveState writes engine state back to settings. Timed work uses reusable
 * ServiceJob runnables plus an alarm that onStartCommand re-arms.
 */
package app.britetro.talk;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.KeyEvent;

import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import unnamed.GroupSyncTask;
import unnamed.AudioDecoder;
import unnamed.EngineStatus;
import unnamed.GroupSnapshot;
import unnamed.CryptoUtil;
import unnamed.DispatchTask;
import unnamed.ForegroundNotifier;
import unnamed.GroupRecord;
import unnamed.GroupSyncManager;
import unnamed.KeyLostException;
import unnamed.MediaButtonCallback;
import unnamed.MicRecorder;
import unnamed.NetworkAvailabilityCallback;
import unnamed.PairStore;
import unnamed.PairingCallbacks;
import unnamed.PairRecord;
import unnamed.PlaybackConfigWatcher;
import unnamed.PttState;
import unnamed.PttKeyHandler;
import unnamed.RunnableTask;
import unnamed.ScheduledTask;
import unnamed.ScreenStateReceiver;
import unnamed.ServiceTask;
import unnamed.ServiceJob;
import unnamed.SystemHelper;
import unnamed.TaskQueue;
import unnamed.TalkManager;
import unnamed.TalkNetwork;
import unnamed.TalkPlayer;
import unnamed.TalkVolumeProvider;
import unnamed.Peer;
import unnamed.PairPeer;
import unnamed.TalkUtils;
import unnamed.UnpairTask;

/**
 * Foreground service that owns the talk engine, its worker queues and the
 * media-button session.
 */
public final class TalkService extends Service {
	/**
	 * Set in onCreate and cleared at the start of onDestroy; every static helper reads it once
	 * into a local, so a concurrent destroy cannot null it between the check and the use.
	 */
	public static volatile TalkService instance;
	/**
	 * Written through setTransmitting; read by onStartCommand, isBusy and
	 * startForegroundNotification, where it decides whether a microphone foreground start is
	 * tried.
	 */
	public static volatile boolean transmitting;
	public static volatile boolean receiving;
	/**
	 * True while a pairing flow is open in TalkActivity; written by its updateServiceFlag.
	 */
	public static volatile boolean flowActive;
	/**
	 * Filled by addListener; the copy-on-write set can be iterated without locking while other
	 * threads add to it.
	 */
	public static final CopyOnWriteArraySet<PairingCallbacks> listeners = new CopyOnWriteArraySet<>();
	/**
	 * Status text for the auto-update check; checkAutoUpdate sets it to "waiting (busy)" when it
	 * has to defer.
	 */
	public static volatile String autoUpdateStatus = "-";
	public int adoptedCount;
	/**
	 * Count of full-screen incoming alerts raised (DispatchTask kind 7).
	 */
	public int incomingShown;
	public int pingCount;
	public int rekeyCount;
	/**
	 * Count of holdPingLock(true) calls not yet matched by holdPingLock(false); it never drops
	 * below zero.
	 */
	public int pingHolds;
	public PowerManager.WakeLock pingLock;
	/**
	 * Keeps the connectNow argument of the last loadPairKeys pass that failed.
	 */
	public boolean retryConnectNow;
	public ScreenStateReceiver screenReceiver;
	public String alertedSpeaker;
	public int mode;
	public volatile boolean playing;
	public PlaybackConfigWatcher playbackCallback;
	public volatile boolean screenOff;
	public boolean remotePlayback;
	public long lastVolumeKeyAt;
	/**
	 * holding and holdStart are set by triggerTalk only when a new hold begins.
	 */
	public boolean holding;
	public long holdStart;
	public volatile boolean updating;
	public TalkNetwork network;
	public TaskQueue engineQueue;
	public TaskQueue groupsQueue;
	public TaskQueue ticketQueue;
	public volatile TalkManager engine;
	public volatile GroupSyncManager groupSync;
	public TalkPlayer player;
	public volatile MicRecorder recorder;
	public MediaSession mediaSession;
	public PowerManager.WakeLock playLock;
	public PowerManager.WakeLock keepLock;
	public NetworkAvailabilityCallback networkCallback;
	/**
	 * engineStatus and groupSnapshot are replayed to each new listener by addListener.
	 */
	public volatile EngineStatus engineStatus;
	public volatile GroupSnapshot groupSnapshot;
	/**
	 * True only after a microphone-type foreground start succeeded; while it is true, later
	 * notification updates stay on that path.
	 */
	public boolean foregroundStarted;
	/**
	 * Set first in onDestroy; loadPairKeys and checkAutoUpdate do nothing once it is true.
	 */
	public volatile boolean stopped;
	/**
	 * Exponent for the loadPairKeys backoff; reset to 0 after a pass with no retryable failure.
	 */
	public int retryCount;
	/**
	 * elapsedRealtime of the last refreshPairs run; 0 means none has run yet.
	 */
	public long lastRefresh;
	public int lostKeyCount;
	public int loadFailCount;
	/**
	 * Main-thread handler: the hold timeout, PTT long press, auto-update retry, unpair notices and
	 * media-session callbacks all run on the main looper.
	 */
	public final Handler handler = new Handler(Looper.getMainLooper());
	public final SecureRandom random = new SecureRandom();
	/**
	 * Last text shown in the foreground notification; startForegroundNotification(null) reuses it.
	 */
	public String notifyText = "";
	public final PttState pttState;
	public final ServiceJob longPressRunnable;
	public final ServiceJob saveRunnable;
	public String lastStatusLine;
	public String lastErrorName;
	public final ServiceJob retryRunnable;
	public String lastTag;
	public final PttKeyHandler mediaKeyHandler;
	public final ServiceJob timeoutRunnable;
	public final ServiceJob autoUpdateRetry;

	/**
	 * Each ServiceJob is built once and kept, because removeCallbacks matches by identity and
	 * can only cancel the exact instance posted earlier.
	 */
	public TalkService() {
		PttState state = new PttState();
		state.lastPress = -1L;
		pttState = state;
		longPressRunnable = new ServiceJob(this, (byte) 3);
		saveRunnable = new ServiceJob(this, (byte) 6);
		lastStatusLine = "";
		lastErrorName = "";
		retryRunnable = new ServiceJob(this, (byte) 0);
		lastTag = "";
		mediaKeyHandler = new PttKeyHandler("media");
		timeoutRunnable = new ServiceJob(this, (byte) 7);
		autoUpdateRetry = new ServiceJob(this, (byte) 8);
	}

	/**
	 * Replays the current group and status right after registering, if a service is running and
	 * has them, so a late subscriber does not wait for the next change.
	 */
	public static void addListener(PairingCallbacks listener) {
		listeners.add(listener);
		TalkService service = instance;
		if (service != null && service.engineStatus != null) {
			listener.onGroupChanged(service.engineStatus);
		}
		if (service != null && service.groupSnapshot != null) {
			listener.onStatusChanged(service.groupSnapshot);
		}
	}

	/**
	 * Below API 26 there are no channels, so nothing is done; callers invoke this before every
	 * post so the channel exists.
	 */
	public static void createAlertChannel(Context context, NotificationManager manager) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}
		NotificationChannel channel = new NotificationChannel("talk_alert",
			context.getString(R.string.ch_alert), NotificationManager.IMPORTANCE_DEFAULT);
		channel.setDescription(context.getString(R.string.ch_alert_d));
		channel.setShowBadge(false);
		manager.createNotificationChannel(channel);
	}

	/// Starts (start == true) or ends a push-to-talk hold; returns true only
	/// when a new hold actually began.
	public static boolean triggerTalk(String source, boolean start) {
		// Records the trigger source even when no service or engine exists. With start, startTalk
		// runs under the engine's lock and only a result of 1 counts; the 60 s timeoutRunnable is
		// then re-armed in place of any earlier one, so a stuck hold ends after a minute. Stopping
		// always returns false.
		TalkService service = instance;
		TalkManager engine = service == null ? null : service.engine;
		TalkUtils.lastTrigger = source;
		if (service != null && engine != null) {
			if (start) {
				try {
					// Never talk over a phone call.
					if (((AudioManager) service.getSystemService(AUDIO_SERVICE)).getMode() == AudioManager.MODE_IN_CALL) {
						return false;
					}
				} catch (Throwable t) { }
				int result;
				synchronized (engine) {
					result = engine.startTalkTo(null);
				}
				if (result == 1) {
					service.holding = true;
					service.holdStart = SystemClock.uptimeMillis();
					service.handler.removeCallbacks(service.timeoutRunnable);
					service.handler.postDelayed(service.timeoutRunnable, 60000L);
					return true;
				}
			} else {
				// The timeout is cancelled before stopping so it cannot fire a second stop later.
				service.handler.removeCallbacks(service.timeoutRunnable);
				service.holding = false;
				engine.stopTalk();
			}
		}
		return false;
	}

	/**
	 * Chooses stop or start from engine.isTalking(); the trigger count is bumped only when an
	 * engine exists.
	 */
	public static void toggleTalk(String source) {
		TalkService service = instance;
		TalkManager engine = service == null ? null : service.engine;
		if (engine == null) {
			return;
		}
		TalkUtils.triggerCount++;
		if (engine.isTalking()) {
			triggerTalk(source, false);
			return;
		}
		triggerTalk(source, true);
	}

	/**
	 * When PairStore.isListening is false, posts the idle-stop ServiceTask to the service's main handler
	 * after 1.5 s; with no running service nothing happens.
	 */
	public static void scheduleIdleStop(ContextWrapper wrapper) {
		TalkService service = instance;
		if (service != null && !PairStore.isListening(wrapper)) {
			service.handler.postDelayed(new ServiceTask((byte) 3), 1500L);
		}
	}

	/**
	 * Best effort, since every failure is swallowed. Posts with id 8, which onCreate cancels, so
	 * the notice goes away once the service does start; request code 3 keeps its PendingIntent
	 * apart from those using codes 0 and 5.
	 */
	public static void showRestartNotice(Context context) {
		try {
			NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
			createAlertChannel(context, nm);
			PendingIntent activity = PendingIntent.getActivity(context, 3,
				new Intent(context, TalkActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			Notification.Builder b;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				b = SystemHelper.createAlertBuilder(context);
			} else {
				b = new Notification.Builder(context);
			}
			b.setSmallIcon(R.drawable.ic_stat)
				.setContentTitle(context.getString(R.string.rc_t))
				.setContentText(context.getString(R.string.rc_d))
				.setAutoCancel(true)
				.setContentIntent(activity)
				.setCategory(Notification.CATEGORY_STATUS);
			nm.notify(8, b.build());
		} catch (Throwable t) { }
	}

	public static void start(Context context, String action) {
		Intent intent = new Intent(context, TalkService.class).setAction(action);
		int depth = 0;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				SystemHelper.startForeground(context, intent);
				return;
			}
			context.startService(intent);
		} catch (Throwable t) {
			// A background start refused by the system: ask the user to reopen the app.
			Throwable cause = t;
			// The exception is matched by class name rather than instanceof, so the check also
			// runs on platforms that lack that type; at most four causes are followed, e.g. the
			// exception wrapped twice is found at depth 2. Any other failure is swallowed with no
			// notice.
			while (cause != null && depth < 4) {
				if (!"android.app.ForegroundServiceStartNotAllowedException".equals(cause.getClass().getName())) {
					depth++;
					cause = cause.getCause();
					continue;
				}
				if (PairStore.isListening(context)) {
					showRestartNotice(context);
				}
				break;
			}
		}
	}

	/**
	 * The static flag changes even with no running service; when a group sync exists, it learns of
	 * the change through a task posted to it.
	 */
	public static void setTransmitting(boolean transmitting) {
		TalkService.transmitting = transmitting;
		TalkService service = instance;
		GroupSyncManager sync = service == null ? null : service.groupSync;
		if (sync != null) {
			sync.post(new RunnableTask(sync, transmitting, (byte) 1));
		}
	}

	/**
	 * Example: with aupd_at stamped at T, a call with soon at T+9 min does nothing and one at T+10
	 * min proceeds; without soon it waits until T+30 min. aupd_at is stamped and updating is set
	 * before the job is posted, so a repeated call cannot post a second job.
	 */
	public final void checkAutoUpdate(boolean soon) {
		if (!stopped && !updating && !network.settings.getUiFlag("autoupd_off")) {
			long now = System.currentTimeMillis();
			if (now - network.settings.getCounter("aupd_at") >= (soon ? 600000L : 1800000L)) {
				// While busy, a retry is set for two minutes out; removeCallbacks first keeps at
				// most one pending, and aupd_at is left unstamped so the retry passes the interval
				// test again.
				if (isBusy()) {
					handler.removeCallbacks(autoUpdateRetry);
					handler.postDelayed(autoUpdateRetry, 120000L);
					autoUpdateStatus = "waiting (busy)";
					return;
				}
				updating = true;
				network.settings.setCounter(now, "aupd_at");
				network.queue.post(new ServiceJob(this, (byte) 9));
			}
		}
	}

	/**
	 * Below API 34 this is always true; above it the method is looked up by reflection, and any
	 * failure there also counts as allowed.
	 */
	public final boolean canUseFullScreenIntent() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			return true;
		}
		try {
			return (Boolean) NotificationManager.class.getMethod("canUseFullScreenIntent", (Class<?>[]) null)
				.invoke(getSystemService(NOTIFICATION_SERVICE), (Object[]) null);
		} catch (Throwable t) {
			return true;
		}
	}

	/**
	 * On API 29+, a microphone-type start is tried in two cases: API 30+ while transmitting with
	 * RECORD_AUDIO granted (checkSelfPermission returns 0), or an earlier microphone start that
	 * succeeded. If it throws, the default start is used; if that also fails, the user gets the
	 * restart notice and the service stops. Below API 29 plain startForeground with id 7 is used.
	 */
	public final void startForegroundNotification(String text) {
		if (text != null) {
			notifyText = text;
		}
		Notification notification = buildNotification(notifyText);
		int sdk = Build.VERSION.SDK_INT;
		if (sdk >= 29) {
			if (sdk >= 30 && transmitting && checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
				|| foregroundStarted) {
				try {
					ForegroundNotifier.startForegroundWithMic(this, notification);
					foregroundStarted = true;
					return;
				} catch (Throwable t) {
					foregroundStarted = false;
				}
			}
			try {
				ForegroundNotifier.startForegroundPlain(this, notification);
			} catch (Throwable t) {
				showRestartNotice(this);
				stopSelf();
			}
			return;
		}
		startForeground(7, notification);
	}

	/**
	 * Any pending delayed release is cancelled first. The engine is told to stop only when the
	 * press was both pressed and handled; with nothing pressed the call does nothing.
	 */
	public final void releasePtt() {
		handler.removeCallbacks(longPressRunnable);
		PttState state = this.pttState;
		if (state.pressed) {
			state.pressed = false;
			if (state.handled) {
				state.handled = false;
				TalkManager e = this.engine;
				if (e != null) {
					e.stopTalk();
				}
			}
		}
	}

	/**
	 * remote is true only with the screen off, a learned volume key, SystemHelper.isLocked true and no
	 * other audio busy. A session is needed when headset_ptt is on, when the learned key is set
	 * and not a volume key, or when remote holds. The session is created or released to match.
	 * It is switched between remote volume handling and local playback only when remote differs
	 * from remotePlayback, so calls that change nothing do nothing.
	 */
	public final void updateMediaSession() {
		int learnedKey = TalkUtils.learnedKey(network.settings);
		boolean remote;
		if (screenOff && TalkUtils.isVolumeKey(learnedKey) && SystemHelper.isLocked(this) && !isAudioBusy()) {
			remote = true;
		} else {
			remote = false;
		}
		boolean needed;
		if (!network.settings.getUiFlag("headset_ptt") && (learnedKey == 0 || TalkUtils.isVolumeKey(learnedKey)) && !remote) {
			needed = false;
		} else {
			needed = true;
		}
		if (needed && mediaSession == null) {
			try {
				(mediaSession = new MediaSession(this, "RobinTalk")).setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
				mediaSession.setCallback(new MediaButtonCallback(this), handler);
				updatePlaybackState(false);
				mediaSession.setActive(true);
			} catch (Throwable t) {
				// A failed setup leaves mediaSession null so the next call tries again.
				mediaSession = null;
			}
		} else if (!needed && mediaSession != null) {
			// A press still in progress is ended before the session that delivered it is released.
			releasePtt();
			mediaKeyHandler.reset();
			try {
				mediaSession.release();
			} catch (Throwable t) { }
			mediaSession = null;
			remotePlayback = false;
		}
		MediaSession session = this.mediaSession;
		if (session != null && remote != remotePlayback) {
			try {
				if (remote) {
					// The volume provider's direction depends on whether the learned key is volume up.
					int direction = TalkUtils.learnedKey(network.settings) == KeyEvent.KEYCODE_VOLUME_UP ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER;
					session.setPlaybackToRemote(new TalkVolumeProvider(this, direction));
					remotePlayback = true;
					updatePlaybackState(true);
				} else {
					session.setPlaybackToLocal(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build());
					remotePlayback = false;
					updatePlaybackState(false);
				}
			} catch (Throwable t) {
				// On failure remotePlayback stays false, so a later call with remote true tries
				// the switch again.
				remotePlayback = false;
			}
		}
	}

	/// Derives the session keys of every stored pair and hands them to the
	/// engine. Pairs whose key store entry is gone are unpaired; other
	/// failures are retried with exponential backoff.
	public final void loadPairKeys(boolean connectNow) {
		TalkManager e = this.engine;
		if (!stopped && e != null) {
			engineQueue.handler.removeCallbacks(retryRunnable);
			ArrayList pairs = network.settings.getPairs();
			int size = pairs.size();
			int index = 0;
			boolean failed = false;
			while (index < size) {
				PairRecord pair = (PairRecord) pairs.get(index);
				index++;
				// The tag joins peerPub and myPub. A known peer whose PairPeer already carries
				// an equal tag (pairCode) is skipped, so only new pairs, or pairs whose ids changed, get keys
				// derived. The link is read under the engine's lock.
				String tag = new StringBuilder(pair.peerPub).append("|").append(pair.myPub).toString();
				boolean known = e.hasPeer(pair.pairId);
				if (known) {
					String current;
					synchronized (e) {
						Peer link = (Peer) e.peers.get(pair.pairId);
						current = link instanceof PairPeer ? ((PairPeer) link).pairCode : null;
					}
					if (tag.equals(current)) {
						continue;
					}
				}
				PairStore keys;
				try {
					PrivateKey key = CryptoUtil.loadPrivateKey(pair.kmode, pair.priv);
					byte[] secret = CryptoUtil.deriveSecret(key, pair.peerPub);
					try {
						// Both keys come from the same secret, with the local and remote ids
						// passed in opposite orders; the secret is zeroed in finally even when
						// deriveKey throws.
						keys = new PairStore(CryptoUtil.deriveKey(secret, pair.pairId, pair.myPub, pair.peerPub),
							CryptoUtil.deriveKey(secret, pair.pairId, pair.peerPub, pair.myPub));
					} finally {
						Arrays.fill(secret, (byte) 0);
					}
					network.commit();
				} catch (Throwable error) {
					lastErrorName = error.getClass().getSimpleName();
					// The cause chain is walked to at most eight levels. A KeyLostException, or
					// one of the three named failures anywhere in it, removes the pair. Reaching
					// the chain's end or depth 8 counts as a transient failure that marks the pass
					// for retry.
					Throwable cause = error;
					int depth = 0;
					while (true) {
						if (cause != null && depth < 8) {
							if (!(cause instanceof KeyLostException)) {
								String simpleName = cause.getClass().getSimpleName();
								if (!simpleName.equals("AEADBadTagException")
									&& !simpleName.equals("KeyPermanentlyInvalidatedException")
									&& !simpleName.equals("UnrecoverableKeyException")) {
									depth++;
									cause = cause.getCause();
									continue;
								}
							}
							// The pair's key is unusable for good: drop the pair.
							lostKeyCount++;
							String name = pair.peerName;
							String id = pair.pairId;
							// Unpairing runs on its own thread, the stored record is removed at
							// once, and the notice is posted to the main thread.
							new Thread(new UnpairTask(this, id, (byte) 0), "talk-unpair").start();
							network.settings.removePair(id);
							handler.post(new DispatchTask(id, name));
							break;
						}
						loadFailCount++;
						failed = true;
						break;
					}
					// Either way this pair gets no keys in this pass and the loop moves on.
					continue;
				}
				String id = pair.pairId;
				// A known peer only has its keys and tag replaced; checkConnections runs when connectNow
				// is set.
				if (known) {
					e.rekeyPeer(id, keys, tag);
					rekeyCount++;
					if (connectNow) {
						e.checkConnections();
					}
					continue;
				}
				// An empty type is passed as null. With connectNow, each new peer is selected
				// before checkConnections, so when several are added the last one ends up selected.
				e.addPeer(id, keys, pair.peerName, pair.type.length() > 0 ? pair.type : null,
					network.settings.getHistory(pair.pairId),
					(List) ((Map) network.settings.getPheard()).get(pair.pairId), tag);
				if (connectNow) {
					e.selectPeer(pair.pairId);
					e.checkConnections();
				}
			}
			// Example: the first failing pass has retryCount 0 and waits 1000 ms, the fourth waits
			// 8000 ms, the sixth 32000 ms, and from the seventh on the wait stays 60000 ms; the
			// attempt < 6 test keeps the shift small however high the count grows.
			if (failed) {
				retryConnectNow = connectNow;
				Handler queue = engineQueue.handler;
				int attempt = retryCount;
				retryCount = attempt + 1;
				if (attempt < 0) {
					attempt = 0;
				}
				// 1s, 2s, 4s ... capped at one minute.
				queue.postDelayed(retryRunnable, attempt < 6 ? Math.min(60000L, 1000L << attempt) : 60000L);
			} else {
				retryCount = 0;
			}
		}
	}

	/**
	 * Registers only when none is held, so repeated calls register once; unregistering clears the
	 * field. Below API 24 nothing happens, and errors are swallowed.
	 */
	public final void setNetworkCallback(boolean register) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			try {
				if (register && networkCallback == null) {
					cm.registerDefaultNetworkCallback(networkCallback = new NetworkAvailabilityCallback(this));
					return;
				}
				if (!register) {
					NetworkAvailabilityCallback callback = networkCallback;
					if (callback != null) {
						cm.unregisterNetworkCallback(callback);
						networkCallback = null;
					}
				}
			} catch (Throwable t) { }
		}
	}

	/**
	 * Request code 0 with FLAG_UPDATE_CURRENT means every rebuild updates the same PendingIntent.
	 * Priority is set only below API 26, where channels do not carry importance.
	 */
	public final Notification buildNotification(String text) {
		PendingIntent activity = PendingIntent.getActivity(this, 0,
			new Intent(this, TalkActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
			PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		int sdk = Build.VERSION.SDK_INT;
		Notification.Builder b;
		if (sdk >= 26) {
			b = SystemHelper.createLinkBuilder(this);
		} else {
			b = new Notification.Builder(this);
		}
		b.setSmallIcon(R.drawable.ic_stat)
			.setContentTitle(getString(R.string.n_title))
			.setContentText(text)
			.setOngoing(true)
			.setShowWhen(false)
			.setContentIntent(activity)
			.setCategory(Notification.CATEGORY_SERVICE);
		if (sdk < 26) {
			b.setPriority(Notification.PRIORITY_LOW);
		}
		return b.build();
	}

	/**
	 * The play wake lock is released only when there is no engine or the engine is idle, so it
	 * stays held through ongoing engine work.
	 */
	public final void onPlaybackDone() {
		playing = false;
		handler.post(new ServiceJob(this, (byte) 5));
		TalkManager e = this.engine;
		PowerManager.WakeLock lock = this.playLock;
		if (lock != null && lock.isHeld() && (e == null || e.isIdle())) {
			playLock.release();
		}
	}

	/**
	 * In mode 0, audio counts as busy only when music is active and it is not this service's own
	 * playback. Any other mode counts as busy, and a failed query counts as not busy.
	 */
	public final boolean isAudioBusy() {
		try {
			AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
			if (am.getMode() == AudioManager.MODE_NORMAL) {
				if (!am.isMusicActive()) {
					return false;
				}
				// Our own playback does not count.
				if (player != null && playing) {
					return false;
				}
			}
			return true;
		} catch (Throwable t) { }
		return false;
	}

	@Override
	public IBinder onBind(Intent intent) { return null; }

	@Override
	public void onCreate() {
		super.onCreate();
		// instance is published first, so static entry points can reach the service while setup is
		// still running.
		instance = this;
		network = TalkNetwork.getInstance(this);
		int sdk = Build.VERSION.SDK_INT;
		// Channels are created before startForegroundNotification, because a service started with
		// startForegroundService must call startForeground promptly.
		if (sdk >= 26) {
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			NotificationChannel ch = new NotificationChannel("talk_link",
				getString(R.string.ch_link), NotificationManager.IMPORTANCE_LOW);
			ch.setDescription(getString(R.string.ch_link_d));
			ch.setShowBadge(false);
			ch.setSound(null, null);
			nm.createNotificationChannel(ch);
			NotificationChannel sp = new NotificationChannel("talk_speak",
				getString(R.string.ch_speak), NotificationManager.IMPORTANCE_HIGH);
			sp.setDescription(getString(R.string.ch_speak_d));
			sp.setSound(null, null);
			sp.enableVibration(false);
			sp.setShowBadge(false);
			sp.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			nm.createNotificationChannel(sp);
		}
		startForegroundNotification(getString(R.string.n_connecting));
		// Engine work runs on engineQueue, which loadPairKeys, scheduleSave, onStartCommand
		// and onDestroy post to.
		engineQueue = TaskQueue.start("talk-engine");
		groupsQueue = TaskQueue.start("talk-groups");
		ticketQueue = TaskQueue.start("talk-ticket");
		player = new TalkPlayer((AudioManager) getSystemService(AUDIO_SERVICE), this);
		player.start();
		// Not reference counted, so one release frees it however often it was acquired;
		// onPlaybackDone and onDestroy release it.
		playLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "robintalk:play");
		playLock.setReferenceCounted(false);
		// These static encoder and engine switches are read from UI flags once, at creation.
		AudioDecoder.pressSoundsOn = !network.settings.getUiFlag("snd_press_off");
		AudioDecoder.incomingSoundsOn = !network.settings.getUiFlag("snd_in_off");
		TalkManager.tapLock = network.settings.getUiFlag("tap_lock");
		// Seed from the current state: the screen on/off broadcasts are not sticky.
		boolean interactive = true;
		try { interactive = ((PowerManager) getSystemService(POWER_SERVICE)).isInteractive(); }
		catch (Throwable t) { }
		screenOff = !interactive;
		// The watchers are set up after screenOff is seeded, since updateMediaSession reads it.
		setAudioCallback(true);
		updateMediaSession();
		setNetworkCallback(true);
		setScreenReceiver(true);
		// aupd_from holds the version code an update replaced; announce the
		// finished update once.
		long from = network.settings.getCounter("aupd_from");
		// Example: aupd_from 120 with version code 121 posts the notice and resets the counter to
		// 0, so later starts skip it; an equal or lower version code leaves the counter in place.
		if (from > 0L && TalkNetwork.getVersionCode(this) > from) {
			network.settings.setCounter(0L, "aupd_from");
			try {
				NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				createAlertChannel(this, nm);
				PendingIntent activity = PendingIntent.getActivity(this, 5,
					new Intent(this, TalkActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
					PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
				Notification.Builder b;
				if (sdk >= 26) {
					b = new Notification.Builder(this, "talk_alert");
				} else {
					b = new Notification.Builder(this);
				}
				b.setSmallIcon(R.drawable.ic_stat)
					.setContentTitle(getString(R.string.upd_done_t, TalkNetwork.getVersionName(this)))
					.setContentText(getString(R.string.upd_done_d))
					.setAutoCancel(true)
					.setContentIntent(activity);
				nm.notify(9, b.build());
			} catch (Throwable t3) { } // notification is cosmetic; the flag is the record
		}
		// A ServiceJob runs on the main thread 20 s after creation; notifications 8 and 10 are
		// cleared, and the engine queue gets its first task.
		handler.postDelayed(new ServiceJob(this, (byte) 10), 20000L);
		try { ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(8); } catch (Throwable t) { }
		try { ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(10); } catch (Throwable t) { }
		engineQueue.post(new ServiceJob(this, (byte) 11));
	}

	@Override
	public void onDestroy() {
		// stopped is set and instance cleared before teardown, so other threads and static entry
		// points stop acting on this service.
		stopped = true;
		instance = null;
		setScreenReceiver(false);
		TalkManager e = engine;
		GroupSyncManager s = groupSync;
		if(player != null) {
			player.session = null;
			player.wakeUp();
			player.stopped = true;
			player.wakeUp();
		}
		MicRecorder pend = recorder;
		// The pending recorder is detached from the field before being flagged, so no one picks it
		// up afterwards.
		recorder = null;
		if(pend != null) { pend.cancelled = true; pend.running = false; }
		setNetworkCallback(false);
		handler.removeCallbacks(longPressRunnable);
		handler.removeCallbacks(timeoutRunnable);
		handler.removeCallbacks(autoUpdateRetry);
		setAudioCallback(false);
		mediaKeyHandler.reset();
		if (mediaSession != null) {
			try { mediaSession.release(); } catch (Throwable t) { }
			mediaSession = null;
		}
		if(playLock != null && playLock.isHeld()) {
			playLock.release();
		}
		// Cancel the keepalive alarm.
		try {
			// The PendingIntent must match the one onStartCommand arms (request code 1, same
			// receiver and action) for cancel to find it.
			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
			am.cancel(PendingIntent.getBroadcast(this, 1,
				new Intent(this, TalkReceiver.class).setAction("app.britetro.talk.KEEPALIVE"),
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		} catch (Throwable t) { }
		// The group sync gets its task before the group and ticket loopers quit; quitSafely still
		// runs messages that are already due.
		if (s != null) {
			s.post(new GroupSyncTask(s, (byte) 6));
		}
		TaskQueue q = groupsQueue;
		if(q != null) {
			q.handler.getLooper().quitSafely();
		}
		TaskQueue tq = ticketQueue;
		if(tq != null) {
			tq.handler.getLooper().quitSafely();
		}
		try { ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(10); }
		catch (Throwable t) { }
		if(pingLock != null && pingLock.isHeld()) { pingLock.release(); }
		// The engine shuts down on its own queue, which then quits its looper.
		TaskQueue eq = engineQueue;
		if(eq != null) {
			// postAtFrontOfQueue puts the shutdown ahead of any queued engine work; the engine
			// captured earlier is passed in because the field is nulled right after.
			Looper looper = eq.handler.getLooper();
			engineQueue.handler.postAtFrontOfQueue(new ScheduledTask(this, e, looper, (byte) 8));
		}
		engine = null;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent == null ? null : intent.getAction();
		// The notification is refreshed first, so the foreground requirement is met even when the
		// service then stops itself. It stops when it is not transmitting, not receiving, the sync
		// is absent or inactive, and PairStore.isListening is false.
		startForegroundNotification(null);
		GroupSyncManager sync = this.groupSync;
		if (!transmitting && !PairStore.isListening(this) && !receiving && (sync == null || !sync.needsPoll)) {
			stopSelf();
			return START_NOT_STICKY;
		}
		if ("app.britetro.talk.KEEPALIVE".equals(action)) {
			try {
				// Created once and acquired with a 10 s timeout, so the lock lapses without an
				// explicit release.
				if (keepLock == null) {
					keepLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "robintalk:keepalive");
					keepLock.setReferenceCounted(false);
				}
				keepLock.acquire(10000L);
			} catch (Throwable t) { }
			TalkManager e = this.engine;
			if (e != null) {
				e.checkConnections();
			}
		} else if ("app.britetro.talk.FG".equals(action)) {
			TalkManager e = this.engine;
			if (e != null) {
				e.checkConnections();
			}
			// The FG action also posts a task to the engine queue and posts an GroupSyncTask to the
			// sync.
			engineQueue.post(new ServiceJob(this, (byte) 12));
			GroupSyncManager current = this.groupSync;
			if (current != null) {
				current.post(new GroupSyncTask(current, (byte) 3));
			}
		}
		// Re-arm the keepalive alarm.
		try {
			((AlarmManager) getSystemService(ALARM_SERVICE))
				.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 240000L,
					PendingIntent.getBroadcast(this, 1,
						new Intent(this, TalkReceiver.class).setAction("app.britetro.talk.KEEPALIVE"),
						PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		} catch (Throwable t) { }
		// START_STICKY asks the system to recreate the service if it is killed. The alarm is
		// re-armed 240 s ahead with the same request code on every start, so each arming replaces
		// the previous one and the keepalive chain keeps running.
		return START_STICKY;
	}

	/// Persists the engine's members, group state and peer names for the
	/// pairs and groups still configured.
	public final void saveState(TalkManager e) {
		try {
			// Only configured pair ids and group ids prefixed with "g:" are kept, so engine links
			// for removed pairs are not saved.
			HashSet ids = new HashSet<>();
			ArrayList pairs = network.settings.getPairs();
			int size = pairs.size();
			for (int i = 0; i < size; i++) {
				ids.add(((PairRecord) pairs.get(i)).pairId);
			}
			ArrayList groups = network.settings.getGroups();
			int groupCount = groups.size();
			for (int i = 0; i < groupCount; i++) {
				ids.add("g:" + ((GroupRecord) groups.get(i)).id);
			}
			LinkedHashMap members = new LinkedHashMap<>();
			LinkedHashMap states = new LinkedHashMap<>();
			ArrayList keys;
			// The key set is copied under the engine's lock so the loop does not race engine
			// updates.
			synchronized (e) {
				keys = new ArrayList<>(e.peers.keySet());
			}
			int keyCount = keys.size();
			for (int i = 0; i < keyCount; i++) {
				String key = (String) keys.get(i);
				if (!ids.contains(key)) {
					continue;
				}
				members.put(key, e.getHistory(key));
				states.put(key, e.getPendingHeard(key));
			}
			// Configured ids the engine does not hold keep their previously saved members.
			LinkedHashMap saved = network.settings.getHistories();
			for (String id : (HashSet<String>) ids) {
				if (!members.containsKey(id) && saved.containsKey(id)) {
					members.put(id, (List) saved.get(id));
				}
			}
			network.settings.saveAll(members, e.getFinishedIds(), states);
			ArrayList current = network.settings.getPairs();
			int currentCount = current.size();
			for (int i = 0; i < currentCount; i++) {
				PairRecord pair = (PairRecord) current.get(i);
				// A peer name from the engine is written back only when non-empty and different;
				// any failure in saveState abandons the save silently.
				String name = e.getPeerName(pair.pairId);
				if (name != null && name.length() > 0 && !name.equals(pair.peerName)) {
					network.settings.updatePairLabels(pair.pairId, name, null);
				}
			}
		} catch (Throwable t) { }
	}

	public final void scheduleSave() {
		Handler queue = engineQueue.handler;
		// Each call replaces any pending save, so a burst of calls within 400 ms produces one
		// run on the engine queue.
		queue.removeCallbacks(saveRunnable);
		engineQueue.handler.postDelayed(saveRunnable, 400L);
	}

	/**
	 * Synchronized so the counter and lock change together. Example: two acquires make pingHolds
	 * 2; the first release lowers it to 1 and keeps the lock, the second lowers it to 0 and
	 * releases it. Each acquire has a 3 s timeout, so the lock can lapse before the matching
	 * release.
	 */
	public final synchronized void holdPingLock(boolean acquire) {
		try {
			if (pingLock == null) {
				pingLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "robintalk:srvping");
				pingLock.setReferenceCounted(false);
			}
			if (acquire) {
				pingCount++;
				pingHolds++;
				pingLock.acquire(3000L);
			} else {
				int holds = pingHolds;
				if (holds > 0 && (pingHolds = holds - 1) == 0 && pingLock.isHeld()) {
					pingLock.release();
				}
			}
		} catch (Throwable t) { }
	}

	public final void updatePlaybackState(boolean active) {
		MediaSession session = this.mediaSession;
		if (session != null) {
			try {
				// The session reports playing while active or while remote playback is on, and
				// paused otherwise.
				session.setPlaybackState(new PlaybackState.Builder().setActions(PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PLAY_PAUSE)
					.setState(!active && !remotePlayback ? PlaybackState.STATE_PAUSED : PlaybackState.STATE_PLAYING, 0L, 1.0F)
					.build());
			} catch (Throwable t) { }
		}
	}

	/**
	 * The callback runs on the main handler; repeated registration does nothing, and unregistering
	 * clears the field.
	 */
	public final void setAudioCallback(boolean register) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
			try {
				if (register && playbackCallback == null) {
					PlaybackConfigWatcher watcher = new PlaybackConfigWatcher(this);
					am.registerAudioPlaybackCallback(watcher, handler);
					playbackCallback = watcher;
					return;
				}
				if (!register) {
					PlaybackConfigWatcher watcher = playbackCallback;
					if (watcher != null) {
						am.unregisterAudioPlaybackCallback(watcher);
						playbackCallback = null;
					}
				}
			} catch (Throwable t) { }
		}
	}

	public final void setScreenReceiver(boolean register) {
		if (register && screenReceiver == null) {
			screenReceiver = new ScreenStateReceiver(this);
			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_SCREEN_ON);
			try {
				registerReceiver(screenReceiver, filter);
			} catch (Throwable t) {
				// On a failed registration the field is reset so a later call can try again;
				// unregister errors are ignored, but the field is still cleared.
				screenReceiver = null;
			}
		} else if (!register) {
			ScreenStateReceiver receiver = screenReceiver;
			if (receiver != null) {
				try {
					unregisterReceiver(receiver);
				} catch (Throwable t) { }
				screenReceiver = null;
			}
		}
	}

	/// Runs at most every 10 minutes unless forced.
	public final void refreshPairs(boolean force) {
		// Example: with lastRefresh at 5 min of uptime, a non-forced call at 14 min returns and
		// one at 15 min runs; force skips the check but still stamps the time.
		long now = SystemClock.elapsedRealtime();
		if (!force) {
			long last = this.lastRefresh;
			if (last != 0L && now - last < 600000L) {
				return;
			}
		}
		this.lastRefresh = now;
		network.queue.post(new ServiceJob(this, (byte) 1));
	}

	public final boolean isBusy() {
		TalkManager e = this.engine;
		// Busy means an engine that is talking or not idle, a visible incoming screen, or either
		// the receive or transmit flag; checkAutoUpdate defers while this holds.
		return e != null && (e.isTalking() || !e.isIdle()) || TalkIncomingActivity.foreground || receiving || transmitting;
	}
}
