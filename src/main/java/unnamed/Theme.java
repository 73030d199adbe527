/*
 * Holds the app colours as static ints, which apply fills from either the dark or the light
 * palette. The class initializer applies dark, so colours are set before first use. Drawables and
 * views read these fields when they are built, so a palette change reaches only things built after
 * apply runs. The helpers convert dp to pixels, adjust alpha and brightness, and style switches
 * from the current palette.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.Switch;

/** Colour palette for the day and night themes, plus small styling helpers. */
public abstract class Theme {
	/**
	 * Read by drawables at build time to pick theme-dependent shades.
	 */
	public static boolean dark = true;

	public static int background;
	public static int backgroundDeep;
	public static int surface;
	public static int cardTop;
	public static int cardBottom;
	public static int sectionFill;
	public static int selectedFill;
	public static int overlay;
	public static int textPrimary;
	public static int textSecondary;
	public static int textTertiary;
	public static int mutedText;
	public static int hintText;
	public static int rippleFill;
	public static int primary;
	public static int primaryDeep;
	public static int accentSoft;
	public static int onPrimary;
	public static int divider;
	public static int chipFill;
	public static int warn;
	public static int alertRed;
	public static int trackOffStart;
	public static int trackOffEnd;
	public static int trackEnd;
	public static int thumbShadow;
	/** Ring colour of a live incoming talk and the approve button (green). */
	public static int listeningColor;
	/** The metal bezel of the talk ring. */
	public static int sweepA;
	public static int sweepB;
	/** The core gradient of the talk ring, top to bottom. */
	public static int coreTop;
	public static int coreMid;
	public static int coreBottom;
	/** The rim of a rounded card, top and bottom. */
	public static int strokeStart;
	public static int strokeEnd;

	public static int shadow;

	static {
		apply(true);
	}

	public static int withAlpha(int colour, float alpha) {
		// Clamps the alpha to the range 0 to 1 and replaces the top byte while keeping the colour
		// bits. For example, 0.5 gives round(127.5) = 128, and 1.5 gives 255.
		return (Math.round(Math.max(0.0f, Math.min(1.0f, alpha)) * 255.0f) << 24) | (0x00FFFFFF & colour);
	}

	public static void apply(boolean darkTheme) {
		dark = darkTheme;
		// These three colours are shared by both palettes, so they are set before the branch.
		primary = -993414;
		trackEnd = -3565026;
		primaryDeep = -14411260;
		if (darkTheme) {
			background = -14997696;
			backgroundDeep = -16051680;
			surface = -16315370;
			cardTop = -15195334;
			cardBottom = -15788250;
			overlay = 654311423;
			shadow = -1946157056;
			chipFill = -12959150;
			mutedText = -7562571;
			rippleFill = 620756991;
			trackOffStart = -16315628;
			trackOffEnd = -15459026;
			thumbShadow = -13246324;
			warn = -45747;
			accentSoft = -993414;
			textPrimary = -791597;
			textSecondary = -6641474;
			textTertiary = -13945272;
			onPrimary = -11904136;
			divider = -14405304;
			hintText = -15854300;
			alertRed = -30070;
			sectionFill = -15063752;
			selectedFill = -15788250;
			listeningColor = 0xFF35E08C;
			sweepA = 0xFF2B3648;
			sweepB = 0xFF8C9AB5;
			coreTop = 0xFF2B3648;
			coreMid = 0xFF18233A;
			coreBottom = 0xFF0B1220;
			strokeStart = 0x40FFFFFF;
			strokeEnd = 0x26000000;
			// The dark branch returns early, so the assignments below apply only to the light
			// palette.
			return;
		}
		background = -1;
		backgroundDeep = -1840914;
		surface = -3419171;
		cardTop = -460036;
		cardBottom = -2301207;
		overlay = -1;
		shadow = 687865856;
		chipFill = -6642510;
		mutedText = -10589314;
		rippleFill = 520093696;
		trackOffStart = -4997686;
		trackOffEnd = -2498328;
		thumbShadow = -15226782;
		warn = -2081989;
		accentSoft = -5206742;
		textPrimary = -14933205;
		textSecondary = -10852227;
		textTertiary = -4733996;
		onPrimary = -1;
		divider = -1775121;
		hintText = -5589565;
		alertRed = -3790037;
		sectionFill = -460036;
		selectedFill = -1840914;
		listeningColor = 0xFF178A4C;
		sweepA = 0xFFB3BDCA;
		sweepB = 0xFFF8FAFC;
		coreTop = 0xFFFFFFFF;
		coreMid = 0xFFE3E8EE;
		coreBottom = 0xFFB3BDCA;
		strokeStart = 0xCCFFFFFF;
		strokeEnd = 0x1F000000;
	}

	public static int scaleBrightness(int colour, float factor) {
		// Alpha is kept as it is, and each colour channel is multiplied and rounded: a channel of
		// 200 with factor 0.5 becomes 100.
		int alpha = (colour >>> 24) << 24;
		int red = Math.round(((colour >> 16) & 255) * factor);
		int green = Math.round(((colour >> 8) & 255) * factor);
		int blue = Math.round((colour & 255) * factor);
		return alpha | (red << 16) | (green << 8) | blue;
	}

	public static int dp(Context context, float value) {
		// Rounds to whole pixels, so 48 dp at density 2.75 gives 132.
		return Math.round(value * context.getResources().getDisplayMetrics().density);
	}

	public static boolean isDarkMode(Activity activity, String mode) {
		// An explicit day or night setting wins. Any other mode follows the system night flag, and
		// a failure to read that flag falls back to dark.
		if ("day".equals(mode)) {
			return false;
		}
		if ("night".equals(mode)) {
			return true;
		}
		try {
			return (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
		} catch (Throwable throwable) {
			return true;
		}
	}

	public static void styleSwitch(Switch toggle) {
		Context context = toggle.getContext();
		// The track is 48 by 27 dp with corners of half its height, which makes a pill shape; each
		// thumb is 21 dp plus 6 dp.
		int outerWidth = dp(context, 48.0f);
		int outerHeight = dp(context, 27.0f);
		int outerDiam = dp(context, 21.0f);
		StateListDrawable trackSwitch = new StateListDrawable();
		GradientDrawable.Orientation trackOrientation = GradientDrawable.Orientation.TOP_BOTTOM;
		GradientDrawable trackOnInner = new GradientDrawable(trackOrientation, new int[]{-7378418, trackEnd});
		trackOnInner.setCornerRadius(outerHeight / 2.0f);
		trackOnInner.setSize(outerWidth, outerHeight);
		GradientDrawable trackOffInner = new GradientDrawable(trackOrientation, new int[]{trackOffStart, trackOffEnd});
		trackOffInner.setCornerRadius(outerHeight / 2.0f);
		trackOffInner.setSize(outerWidth, outerHeight);
		// The checked state must be added before the empty state set, because a state list uses
		// the first entry that matches and the empty set matches everything.
		trackSwitch.addState(new int[]{android.R.attr.state_checked}, trackOnInner);
		trackSwitch.addState(new int[0], trackOffInner);
		StateListDrawable thumbSwitch = new StateListDrawable();
		GradientDrawable.Orientation thumbOrientation = GradientDrawable.Orientation.TL_BR;
		GradientDrawable thumbOnInner = new GradientDrawable(thumbOrientation, new int[]{-2872, -1917620});
		thumbOnInner.setShape(GradientDrawable.OVAL);
		thumbOnInner.setSize(outerDiam + dp(context, 6.0f), outerDiam + dp(context, 6.0f));
		// A 3 dp stroke in colour 0, which is fully transparent, surrounds the thumb as invisible
		// padding inside the track.
		thumbOnInner.setStroke(dp(context, 3.0f), 0);
		// Only the unchecked thumb depends on the palette, read from dark at call time.
		GradientDrawable thumbOffInner = new GradientDrawable(thumbOrientation, !dark ? new int[]{-1, -4602928} : new int[]{-8351576, -12957860});
		thumbOffInner.setShape(GradientDrawable.OVAL);
		thumbOffInner.setSize(outerDiam + dp(context, 6.0f), outerDiam + dp(context, 6.0f));
		thumbOffInner.setStroke(dp(context, 3.0f), 0);
		thumbSwitch.addState(new int[]{android.R.attr.state_checked}, thumbOnInner);
		thumbSwitch.addState(new int[0], thumbOffInner);
		toggle.setTrackDrawable(trackSwitch);
		toggle.setThumbDrawable(thumbSwitch);
		toggle.setSwitchMinWidth(outerWidth);
		toggle.setShowText(false);
		// The on and off text is cleared so that only the drawables show.
		toggle.setTextOn("");
		toggle.setTextOff("");
	}

	/** Card background drawn with the current card colours. */
	public static RoundedRectDrawable cardBackground(float radius) {
		// Passes the card colours as they stand at the moment of the call.
		RoundedRectDrawable bg = new RoundedRectDrawable(cardTop, cardBottom, radius, true);
		return bg;
	}
}
