/*
 * Builds a full-screen incoming-talk window entirely in code and keeps it in step with the talk
 * service's channel status. onCreate builds the view tree once and stores the views that refreshUi
 * later rewrites. onGroupChanged and onNewIntent update callId and status and then call
 * refreshUi, which treats the line as talking when the status group's id is 2 and its host equals
 * callId. onResume registers with TalkService and posts the ticker on the main handler, and
 * onPause undoes this and releases talk on an answered line. onEvent and onPeerEvent close the
 * window when their id matches callId.
 */
package app.britetro.talk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import unnamed.EngineStatus;
import unnamed.TalkUtils;
import unnamed.TalkManager;
import unnamed.PairingCallbacks;
import unnamed.LogoDrawable;
import unnamed.RingDrawable;
import unnamed.IconDrawable;
import unnamed.RoundedRectDrawable;
import unnamed.Theme;
import unnamed.GroupSnapshot;
import unnamed.TalkNetwork;
import unnamed.AudioDecoder;
import unnamed.SystemHelper;
import unnamed.Contact;
import unnamed.IncomingClickListener;
import unnamed.TalkTouchListener;
import unnamed.IncomingTicker;

/**
 * Full-screen incoming call screen, shown over other apps and the lock screen.
 */
public final class TalkIncomingActivity extends Activity implements PairingCallbacks {

  /** True while the window is in front. */
  public static volatile boolean foreground;

  /**
   * Main-looper handler used for the ticker and for the delayed follow-up refresh posted by
   * refreshUi.
   */
  public final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Caller id; for a group it has the form "g:" + key, which is the form onEvent compares
   * against.
   */
  public String callId;
  /**
   * Last non-empty name shown; set to null when a new host is adopted so that the avatar initial
   * follows the new caller.
   */
  public String lastName;

  public TextView nameView;
  public TextView initialView;
  public View ringView;
  public TextView detailView;
  public TextView hintView;
  public LinearLayout barLayout;
  /**
   * The 20 level bars in creation order, which is left to right because barLayout forces LTR.
   */
  public final ArrayList<View> barViews = new ArrayList<>();
  public TextView keyView;
  public TextView subtitleView;

  /**
   * Set by TalkTouchListener while the answer button is held; onPause releases talk once and
   * clears it.
   */
  public boolean answered;
  /**
   * Uptime when talking last stopped, or 0 while no end is recorded; refreshUi shows the ended
   * hint only when it is non-zero.
   */
  public long endedMs;
  /**
   * Uptime when the current call id was taken up; reset when onNewIntent switches to another id.
   */
  public long startedMs;
  /**
   * Talking state seen by the previous refreshUi, used to detect when talking starts and stops.
   */
  public boolean wasTalking;
  /**
   * Uptime of the most recent start of talking; the chime hint is shown for 900 ms after it.
   */
  public long talkStartMs;
  public EngineStatus status;

  /**
   * Posted on resume and removed on pause.
   */
  public final IncomingTicker ticker = new IncomingTicker(this, (byte) 0);

  @Override public final void onCreate(Bundle b) {
    TalkNetwork app = TalkNetwork.getInstance(this);
    // Theme values must be loaded before Theme.dark is read on the next line.
    if (!TalkActivity.themeReady) TalkActivity.applyTheme(this, app.settings);
    // setTheme has to run before super.onCreate for the window to use this theme.
    setTheme(Theme.dark ? android.R.style.Theme_Material_NoActionBar
        : android.R.style.Theme_Material_Light_NoActionBar);
    super.onCreate(b);
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    Window w = getWindow();
    // From API 27 the activity-level calls replace the deprecated window flags used in the else
    // branch.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      SystemHelper.showWhenLocked(this);
      SystemHelper.turnScreenOn(this);
    } else {
      //noinspection deprecation
      w.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
          | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }
    w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    w.setStatusBarColor(Theme.background);
    w.setNavigationBarColor(Theme.surface);
    if (!Theme.dark) {
      w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    // May be null; refreshUi then finds no member and shows default labels until a status update
    // arrives.
    callId = getIntent().getStringExtra("cid");
    // Uptime clock, which does not advance during deep sleep.
    startedMs = SystemClock.uptimeMillis();

    final int ink = Theme.textPrimary, dim = Theme.textSecondary;

    FrameLayout root = new FrameLayout(this);
    root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[] { Theme.background, Theme.backgroundDeep, Theme.surface }));

    LinearLayout col = new LinearLayout(this);
    col.setOrientation(LinearLayout.VERTICAL);
    col.setGravity(Gravity.CENTER_HORIZONTAL);
    col.setPadding(dp(22), dp(36), dp(22), dp(26));
    root.addView(col, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));

    // App logo and name.
    LinearLayout stamp = new LinearLayout(this);
    stamp.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
    View logo = new View(this);
    logo.setBackground(new LogoDrawable());
    logo.setElevation(dp(4));
    stamp.addView(logo, new LinearLayout.LayoutParams(dp(36), dp(36)));
    TextView brand = text(getString(R.string.app_name), 15, true, ink);
    LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    bl.setMarginStart(dp(9));
    stamp.addView(brand, bl);
    col.addView(stamp, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));

    subtitleView = text("", 13, false, dim);
    // A WRAP_CONTENT height is passed through unchanged by lp; only the 18 dp top margin is
    // converted.
    col.addView(subtitleView, lp(ViewGroup.LayoutParams.WRAP_CONTENT, 18));

    // Avatar: ring with the caller's initial on top.
    FrameLayout avatarWrap = new FrameLayout(this);
    ringView = new View(this);
    RingDrawable ring = new RingDrawable();
    // Starting ring state is 2; refreshUi switches it to 3 whenever the line is not talking.
    ring.setState(2, false);
    ringView.setBackground(ring);
    avatarWrap.addView(ringView, new FrameLayout.LayoutParams(dp(150), dp(150), Gravity.CENTER));
    initialView = text("", 46, true, ink);
    avatarWrap.addView(initialView, new FrameLayout.LayoutParams(dp(150), dp(150), Gravity.CENTER));
    LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(dp(150), dp(150));
    ap.topMargin = dp(16);
    col.addView(avatarWrap, ap);

    nameView = text("", 24, true, ink);
    nameView.setSingleLine(true);
    nameView.setEllipsize(TextUtils.TruncateAt.END);
    col.addView(nameView, lp(ViewGroup.LayoutParams.WRAP_CONTENT, 8));

    detailView = text("", 13, false, dim);
    col.addView(detailView, lp(ViewGroup.LayoutParams.WRAP_CONTENT, 3));

    // Level bars, with a hint label drawn in the same place.
    FrameLayout barWrap = new FrameLayout(this);
    barLayout = new LinearLayout(this);
    barLayout.setGravity(Gravity.CENTER);
    // The bars keep left-to-right order regardless of the layout direction.
    barLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
    // Each bar is 4 dp wide with a 3 dp start margin, so the row of 20 is 20 × 7 = 140 dp wide.
    for (int i = 0; i < 20; i++) {
      View bar = new View(this);
      GradientDrawable gd = new GradientDrawable();
      gd.setColor(Theme.accentSoft);
      gd.setCornerRadius(dp(2));
      bar.setBackground(gd);
      LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(dp(4), dp(8));
      blp.setMarginStart(dp(3));
      barLayout.addView(bar, blp);
      barViews.add(bar);
    }
    barWrap.addView(barLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        dp(56), Gravity.CENTER));
    hintView = text("", 14, true, Theme.accentSoft);
    // The hint sits in the same 56 dp cell as the bars; refreshUi makes one of them INVISIBLE, not
    // GONE, so the height stays fixed.
    barWrap.addView(hintView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        dp(56), Gravity.CENTER));
    // lp does not convert its height argument, so the value is already converted to pixels here.
    col.addView(barWrap, lp(dp(56), 8));

    // Weight-1 empty view that absorbs the free height and pushes the buttons to the bottom.
    col.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1f)); // spacer

    // Secondary actions, one row.
    LinearLayout row = new LinearLayout(this);
    // The byte argument, 0 here and 1 for close, tells the two listener instances apart.
    LinearLayout again = actionButton(getString(R.string.in_again), "M6 5v14M18 5L9 12l9 7z",
        new IncomingClickListener(this, (byte) 0));
    LinearLayout close = actionButton(getString(R.string.in_close), "M6.5 6.5l11 11M17.5 6.5l-11 11",
        new IncomingClickListener(this, (byte) 1));
    row.addView(again, new LinearLayout.LayoutParams(0, dp(52), 1f));
    LinearLayout.LayoutParams closeLp = new LinearLayout.LayoutParams(0, dp(52), 1f);
    closeLp.setMarginStart(dp(10));
    row.addView(close, closeLp);
    col.addView(row, lp(ViewGroup.LayoutParams.WRAP_CONTENT, 10));

    // Answer button.
    TextView answer = text(getString(R.string.in_answer), 16, true, Theme.primaryDeep);
    float radius = dp(18);
    answer.setBackground(new RoundedRectDrawable(Theme.primary, Theme.trackEnd, radius, true));
    answer.setElevation(dp(5));
    answer.setClickable(true);
    // The answer button is driven by a touch listener rather than a click listener.
    answer.setOnTouchListener(new TalkTouchListener(this, answer));
    col.addView(answer, lp(dp(60), 10));

    keyView = text("", 11.5f, false, dim);
    col.addView(keyView, lp(ViewGroup.LayoutParams.WRAP_CONTENT, 8));

    setContentView(root);
    // The first refresh runs with status null, so the window shows the default peer name and the
    // chime hint.
    refreshUi();
  }

  @Override public final void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Lets later getIntent calls see the newest intent.
    setIntent(intent);
    String next = intent.getStringExtra("cid");
    // A null id or a repeat of the current id leaves all state as it is; only a different id
    // resets the timing and edge state.
    if (next != null && !next.equals(callId)) {
      callId = next;
      startedMs = SystemClock.uptimeMillis();
      endedMs = 0;
      wasTalking = false;
      refreshUi();
    }
  }

  @Override public final void onResume() {
    super.onResume();
    foreground = true;
    // Transmitting is on only while the window is in front; onPause turns it off.
    TalkService.setTransmitting(true);
    TalkService.addListener(this);
    TalkService.start(this, "app.britetro.talk.FG");
    // Runs the ticker right away instead of waiting for a delay.
    handler.post(ticker);
  }

  @Override public final void onPause() {
    // An answered line's talk is released when the window leaves the front.
    if (answered) {
      // Cleared first so that a later pause does not release talk a second time.
      answered = false;
      TalkService s = TalkService.instance;
      TalkManager e = s == null ? null : s.engine;
      if (e != null) e.releaseTalk();
      endedMs = SystemClock.uptimeMillis();
    }
    // Unregisters so that status callbacks stop while the window is in the background.
    TalkService.listeners.remove(this);
    TalkService.setTransmitting(false);
    foreground = false;
    handler.removeCallbacks(ticker);
    // Runs after the flags are cleared, so the service sees the window as no longer in front.
    TalkService.scheduleIdleStop(this);
    super.onPause();
  }

  @Override public final void onGroupChanged(EngineStatus g) {
    status = g;
    // A new incomingPeer is adopted only before the user answers; an answered line keeps its caller.
    if (g.state == 2 && g.incomingPeer != null
        && !g.incomingPeer.equals(callId) && !answered) {
      callId = g.incomingPeer;
      lastName = null;
    }
    refreshUi();
  }
  @Override public final void onAdded(String host) { }
  @Override public final void onEvent(String key, String host, String rid) {
    // Group callers are stored with a "g:" prefix, so the key is prefixed before comparing.
    if (("g:" + key).equals(callId)) finish();
  }
  @Override public final void onPeerEvent(String with, String code) {
    if (with.equals(callId)) finish();
  }
  @Override public final void onStatusChanged(GroupSnapshot cs) { }
  @Override public final void onUpdated(String forUs) { }
  @Override public final void onRemoved(String id) { }
  @Override public final void onLabel(String text) { }

  public final void refreshUi() {
    // Guard for calls made before onCreate has built the views.
    if (subtitleView == null) return;
    EngineStatus g = status;
    Contact c = g == null ? null : g.findContact(callId);
    // Talking means status state 2 with this caller as incomingPeer; a null status or callId always counts as
    // not talking.
    boolean talking = g != null && g.state == 2 && callId != null
        && callId.equals(g.incomingPeer);

    // Edge detection: when talking starts, talkStartMs is stamped and any earlier end is cleared;
    // when it stops, endedMs is stamped, which later selects the ended hint.
    if (talking && !wasTalking) { talkStartMs = SystemClock.uptimeMillis(); endedMs = 0; }
    if (!talking && wasTalking) endedMs = SystemClock.uptimeMillis();
    wasTalking = talking;

    // An empty or unknown name falls back to the group label for groups and to the default peer
    // label otherwise.
    String name = c != null && c.label.length() != 0 ? c.label
        : getString(c != null && c.isGroup ? R.string.type_group : R.string.peer_default);

    String line = c == null ? "" : c.isGroup
        ? getString(R.string.in_group_line, name, Integer.valueOf(c.memberCount))
        : getString(R.string.in_pair_line);
    subtitleView.setText(line);

    // While talking, a known speaker name replaces the contact name; the last
    // name shown is kept for the avatar and the name line.
    String who = (talking && g.speakerName != null && g.speakerName.length() > 0) ? g.speakerName : name;
    // While talking with a null speakerName, lastName is left unchanged, so the previous name stays on
    // screen.
    if (who.length() > 0 && (!talking || g.speakerName != null)) lastName = who;
    String initial = lastName != null ? lastName : who;
    // Takes two chars when the first is a surrogate, so a character outside the BMP is not cut in
    // half; for example, a name starting with a surrogate pair keeps both halves.
    String letter = initial.length() == 0 ? ""
        : initial.substring(0, Character.isSurrogate(initial.charAt(0))
            && initial.length() > 1 ? 2 : 1);
    initialView.setText(letter);

    nameView.setText(talking ? getString(R.string.in_talking_now, initial) : initial);
    String st = getStatusText();

    // Shortly after talking starts, the chime hint is shown instead of the bars.
    boolean chimeHint = talking
        && SystemClock.uptimeMillis() - talkStartMs < 900L
        && AudioDecoder.incomingSoundsOn;
    ((RingDrawable) ringView.getBackground()).setState(!talking ? 3 : 2, false);
    barLayout.setVisibility(talking && !chimeHint ? View.VISIBLE : View.INVISIBLE);
    hintView.setVisibility(!talking || chimeHint ? View.VISIBLE : View.INVISIBLE);
    // Not talking: the ended text if an end was recorded, otherwise the chime text. While talking
    // outside the hint period the hint is hidden, so its text is empty.
    hintView.setText(chimeHint ? getString(R.string.in_chime)
        : talking ? "" : getString(endedMs > 0 ? R.string.in_ended : R.string.in_chime));
    // Grey only for the ended message; the chime hint always uses the accent colour.
    hintView.setTextColor(!chimeHint && endedMs != 0 ? Theme.textSecondary : Theme.accentSoft);
    // While talking the detail line keeps its last text.
    if (!talking) detailView.setText(st);

    // A key code of 0 means no key is bound, and the key line is then left empty.
    int key = TalkUtils.learnedKey(TalkNetwork.getInstance(this).settings);
    keyView.setText(key != 0 ? getString(R.string.in_or_key,
        TalkUtils.keyLabel(this, key)) : "");

    // Follow-up update once the hint period is over.
    if (chimeHint) handler.postDelayed(new IncomingTicker(this, (byte) 1), 950L);
  }

  /** Describes the caller: the group name, or the kind of device. */
  public final String getStatusText() {
    // Returns an empty string when there is no status or callId is not a member.
    Contact c = status == null ? null : status.findContact(callId);
    if (c == null) return "";
    String type = c.type;
    String name = c.label;
    // A group without a name uses the generic group label inside the from-group text.
    if (c.isGroup) return getString(R.string.in_from_group, name.length() == 0
        ? getString(R.string.type_group) : name);
    if ("phone".equals(type)) return getString(R.string.type_phone);
    if ("tv".equals(type)) return getString(R.string.type_tv);
    // Any type other than phone or tv, null included, gets the car label.
    return getString(R.string.type_car);
  }

  public final LinearLayout actionButton(String label, String icon, View.OnClickListener click) {
    LinearLayout b = new LinearLayout(this);
    b.setGravity(Gravity.CENTER);
    // Rounded background with a 16 dp radius from the theme, shared by both secondary buttons.
    b.setBackground(Theme.cardBackground(dp(16)));
    b.setElevation(dp(3));

    ImageView ic = new ImageView(this);
    ic.setImageDrawable(new IconDrawable(icon, Theme.textPrimary, 2f));
    b.addView(ic, new LinearLayout.LayoutParams(dp(18), dp(18)));

    TextView t = text(label, 14, true, Theme.textPrimary);
    LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    tl.setMarginStart(dp(7));
    b.addView(t, tl);

    b.setClickable(true);
    b.setOnClickListener(click);
    return b;
  }

  /**
   * Centred TextView factory used for every label; sp sets the size in scaled pixels.
   */
  public final TextView text(String s, float sp, boolean bold, int c) {
    TextView t = new TextView(this);
    t.setText(s);
    t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    t.setTextColor(c);
    if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
    t.setGravity(Gravity.CENTER);
    t.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
    return t;
  }

  /**
   * Width is MATCH_PARENT; h is used as given (pixels or WRAP_CONTENT), and only the margin goes
   * through dp.
   */
  public final LinearLayout.LayoutParams lp(int h, int marginDp) {
    LinearLayout.LayoutParams l =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h);
    l.topMargin = dp(marginDp);
    return l;
  }

  /**
   * Rounds to whole pixels; for example, 4 dp at a density of 2.625 gives 10.5, which rounds to
   * 11.
   */
  public final int dp(float v) {
    return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
        getResources().getDisplayMetrics()));
  }
}
