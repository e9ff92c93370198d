/*
 * Opens the workspace web app in a Trusted Web Activity through TwaLauncher, showing a branded
 * loading screen while it launches and a recovery screen if anything fails. onCreate calls
 * startWithRecovery, which resets the flags, checks for a network, arms a 20-second timeout and
 * calls launchTrustedBrowser with a checked URL. The launch completion callback sets handedOff and
 * cancels the timeout. The crash extra callback, fallback failures, exceptions and the timeout all
 * route to showRecovery, and its "Try again" button restarts the same path. The handedOff,
 * wasPaused and recovering flags, shared with the lifecycle methods, decide whether the activity
 * finishes on resume or after being recreated.
 */
package com.obvadex.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

import com.google.androidbrowserhelper.trusted.TwaLauncher;

import java.util.List;

public class ObvadexActivity extends Activity {
  /**
   * Fallback target for validatedUrl and the address that openBrowser opens outside the trusted
   * session.
   */
  public static final String HOME = "https://workspace.example/?source=android#/login";
  private static final int BACKGROUND = Color.rgb(18, 21, 43);
  /**
   * Holds only the startup timeout, so removeCallbacksAndMessages(null) is how each path cancels
   * it.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private TwaLauncher launcher;
  /**
   * Becomes true once the launcher reports completion, and is saved so a recreated activity
   * finishes instead of launching again.
   */
  private boolean handedOff;
  private boolean wasPaused;
  private boolean recovering;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    // Recovering is checked first, so a saved state with both flags set reopens the recovery
    // screen with reason "retry".
    if (state != null && state.getBoolean("recovering")) showRecovery("retry");
    else if (state != null && state.getBoolean("handedOff")) finish();
    else startWithRecovery();
  }

  protected boolean hasConnection() {
    ConnectivityManager m = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    // A non-null active network is the only test, so a network that is connected but has no
    // internet still counts as online.
    return m != null && m.getActiveNetwork() != null;
  }

  protected void launchTrustedBrowser(Uri url) {
    launcher = new TwaLauncher(this);
    TrustedWebActivityIntentBuilder builder = new TrustedWebActivityIntentBuilder(url)
        .setDefaultColorSchemeParams(new CustomTabColorSchemeParams.Builder()
            .setToolbarColor(BACKGROUND).setNavigationBarColor(BACKGROUND).build());
    launcher.launch(builder, new CustomTabsCallback() {
      @Override public Bundle extraCallbackWithResult(String name, Bundle args) {
        // Only the "quality_enforcement.crash" extra callback is handled, and it is answered with
        // success=true. Any other name gets an empty bundle.
        if (!"quality_enforcement.crash".equals(name)) return Bundle.EMPTY;
        // Posted with runOnUiThread because showRecovery rebuilds the view hierarchy.
        runOnUiThread(() -> showRecovery("page-load"));
        Bundle result = new Bundle(); result.putBoolean("success", true);
        return result;
      }
    }, null, () -> { handedOff = true; handler.removeCallbacksAndMessages(null); }, (context, twaBuilder, providerPackage, completionCallback) -> {
      // A null provider package is treated as no usable browser, so no fallback tab is attempted.
      if (providerPackage == null) { showRecovery("browser-unavailable"); return; }
      try { TwaLauncher.CCT_FALLBACK_STRATEGY.launch(context, twaBuilder, providerPackage, completionCallback); }
      catch (RuntimeException | LinkageError e) { showRecovery(e.getClass().getSimpleName()); }
    });
  }

  protected final void startWithRecovery() {
    // Clearing recovering here lets onResume finish the activity again after a successful retry.
    recovering = false; handedOff = false; wasPaused = false;
    // Drops any pending timeout and destroys a previous launcher before a retry, so two sessions
    // or two timers never overlap.
    handler.removeCallbacksAndMessages(null); closeLauncher(); showOpening();
    try {
      if (!hasConnection()) { showRecovery("offline"); return; }
      // If the completion callback has not run within 20 seconds and the activity is still alive,
      // the recovery screen replaces the loading screen.
      handler.postDelayed(() -> { if (!handedOff && !isFinishing()) showRecovery("browser-timeout"); }, 20_000L);
      launchTrustedBrowser(validatedUrl(getIntent().getData()));
    } catch (RuntimeException | LinkageError e) { showRecovery(e.getClass().getSimpleName()); }
  }

  public static Uri validatedUrl(Uri d) {
    return d != null && "https".equalsIgnoreCase(d.getScheme()) && "workspace.example".equalsIgnoreCase(d.getHost())
        && d.getUserInfo() == null && (d.getPort() == -1 || d.getPort() == 443) ? d : Uri.parse(HOME);
  }

  /**
   * Every call replaces the whole content view with a fresh scrolling column, so the opening and
   * recovery screens never stack.
   */
  private LinearLayout screen() {
    ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setBackgroundColor(BACKGROUND);
    LinearLayout v = new LinearLayout(this); v.setOrientation(LinearLayout.VERTICAL); v.setPadding(dp(28), dp(72), dp(28), dp(36));
    scroll.addView(v); setContentView(scroll); return v;
  }

  private TextView text(LinearLayout v, String string, int size) {
    TextView t = new TextView(this); t.setText(string); t.setTextColor(Color.WHITE); t.setTextSize(size); t.setPadding(0, 0, 0, dp(20)); v.addView(t); return t;
  }

  private void button(LinearLayout v, String label, View.OnClickListener action) {
    Button b = new Button(this); b.setText(label); b.setAllCaps(false); b.setMinHeight(dp(48));
    b.setOnClickListener(action); v.addView(b, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
  }

  private void showOpening() {
    LinearLayout v = screen(); v.setGravity(Gravity.CENTER); v.setPadding(dp(28), dp(28), dp(28), dp(28));
    v.setTag("branded-startup");
    ImageView mark = new ImageView(this); mark.setImageResource(R.drawable.ic_launcher_foreground); mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    v.addView(mark, new LinearLayout.LayoutParams(dp(144), dp(144)));
    TextView name = text(v, "Frame-zi", 32); name.setGravity(Gravity.CENTER);
    name.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); name.setLetterSpacing(-.025f); name.setPadding(0,0,0,dp(28));
    ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); bar.setIndeterminate(true);
    bar.setContentDescription("Opening Frame-zi"); bar.setIndeterminateTintList(ColorStateList.valueOf(Color.rgb(125, 135, 255)));
    v.addView(bar, new LinearLayout.LayoutParams(dp(64), dp(3)));
  }

  /**
   * Sets recovering and cancels the timeout before the finishing check, so even a dying activity
   * stops the timer and blocks the finish in onResume.
   */
  protected void showRecovery(String reason) {
    recovering = true; handler.removeCallbacksAndMessages(null);
    if (isFinishing() || isDestroyed()) return;
    LinearLayout v = screen(); v.setTag("startup-recovery"); text(v, "Frame-zi", 30);
    text(v, "Let’s get you connected.", 22);
    // Only reason "offline" gets the connectivity message. Every other code shows the generic one.
    text(v, "offline".equals(reason) ? "You’re offline. Connect to the internet to open your workspace." : "Your workspace couldn’t open yet. Try again in a moment.", 16);
    button(v, "Try again", view -> startWithRecovery());
    LinearLayout details = new LinearLayout(this); details.setOrientation(LinearLayout.VERTICAL); details.setVisibility(View.GONE);
    // The toggle flips the hidden details panel between GONE and VISIBLE.
    button(v, "Connection help", view -> details.setVisibility(details.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE)); v.addView(details);
    text(details, "Frame-zi uses a secure browser connection. Make sure Chrome or another compatible browser is installed and enabled.", 16);
    button(details, "Open in browser", view -> openBrowser());
    // Shows the reason code with the device maker, model and Android release, and is selectable so
    // it can be copied.
    text(details, "Startup code: " + reason + "\n" + Build.MANUFACTURER + " " + Build.MODEL + " · Android " + Build.VERSION.RELEASE, 12).setTextIsSelectable(true);
  }

  private void openBrowser() {
    Intent http = new Intent(Intent.ACTION_VIEW, Uri.parse(HOME));
    List<ResolveInfo> browsers = getPackageManager().queryIntentActivities(http, 0);
    // Tries known browsers in this fixed order, but only those that actually resolve the https
    // intent. If a start throws, the next candidate is tried.
    for (String preferred : new String[]{"com.android.chrome", "com.sec.android.app.sbrowser", "com.microsoft.emmx", "org.mozilla.firefox"}) {
      for (ResolveInfo browser : browsers) {
        if (!preferred.equals(browser.activityInfo.packageName)) continue;
        try { startActivity(new Intent(http).setPackage(preferred)); return; } catch (RuntimeException ignored) {}
      }
    }
    for (ResolveInfo browser : browsers) {
      // Skips this app's own package so the intent cannot loop back into this activity.
      if (getPackageName().equals(browser.activityInfo.packageName)) continue;
      try { startActivity(new Intent(http).setPackage(browser.activityInfo.packageName)); return; } catch (RuntimeException ignored) {}
    }
    // Reached only when no browser could be started, and it rebuilds the recovery screen with that
    // code.
    showRecovery("browser-unavailable");
  }

  /**
   * Converts dp to pixels with rounding. For example, at density 2.75, dp(28) = round(77.0) = 77
   * px.
   */
  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

  /**
   * Clears the field before destroy, so a second call, for example from onDestroy after a retry,
   * does nothing.
   */
  private void closeLauncher() { TwaLauncher l = launcher; launcher = null; if (l != null) try { l.destroy(); } catch (RuntimeException | LinkageError ignored) {} }
  @Override protected void onPause() { super.onPause(); wasPaused = true; }
  /**
   * Finishes only after a completed handoff followed by a pause and a resume, and never while the
   * recovery screen is up.
   */
  @Override protected void onResume() { super.onResume(); if (handedOff && wasPaused && !recovering) finish(); }
  @Override protected void onSaveInstanceState(Bundle state) { state.putBoolean("handedOff", handedOff); state.putBoolean("recovering", recovering); super.onSaveInstanceState(state); }
  @Override protected void onDestroy() { handler.removeCallbacksAndMessages(null); closeLauncher(); super.onDestroy(); }
}
