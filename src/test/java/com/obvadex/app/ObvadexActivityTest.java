/*
 * Runs ObvadexActivity's startup under Robolectric and checks both the screen and what reaches a
 * browser. Tests register StandInBrowser packages with or without the Trusted Web Activity
 * category and toggle connectivity through the shadow ConnectivityManager. They launch through
 * Start.launch and move the main looper on with wait, so posted work and the timeout can fire.
 * Start.handed pops the next started activity, so each call uses up one launch, and null means
 * none happened.
 */
package com.obvadex.app;

import static com.obvadex.app.ObvadexActivity.HOME;
import static com.obvadex.app.Start.handed;
import static com.obvadex.app.Start.screen;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.browser.customtabs.CustomTabsCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ObvadexActivityTest {
  /**
   * OPENING is how Start.screen renders the opening screen, its tag in brackets and then its text;
   * TRUSTED is the suffix Start.handed adds when the trusted extra is set.
   */
  private static final String OPENING = "[branded-startup]\nFrame-zi", TRUSTED = " (Trusted Web Activity)";

  private static ActivityController<ObvadexActivity> start(String url) {
    ActivityController<ObvadexActivity> controller = Start.launch(url);
    // Idling for zero seconds runs main-looper work already due after setup, without moving the
    // clock toward the 20 second timeout.
    wait(0);
    return controller;
  }

  private static void wait(int seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

  private static void online(boolean online) {
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(online);
  }

  private static ComponentName trustedBrowser() { return StandInBrowser.install("org.example.browser", true); }

  private static void assertShows(Activity activity, String text) { assertThat(screen(activity), containsString(text)); }

  /** False when no such button is shown. */
  private static boolean click(Activity activity, String label) {
    ArrayList<View> found = new ArrayList<>();
    activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
    // findViewsWithText collects views whose text contains the label, ignoring case, and only the
    // first Button among them is clicked; performClick also gives false when that button has no
    // click listener.
    for (View view : found) if (view instanceof Button) return view.performClick();
    return false;
  }

  @Test public void opensWorkspaceAndClosesOnReturn() {
    trustedBrowser();
    // Start.launch is used without idling, so the first screen is checked before any posted work
    // runs.
    ActivityController<ObvadexActivity> controller = Start.launch(null);
    assertEquals(OPENING, screen(controller.get()));
    wait(20);
    assertEquals("org.example.browser " + HOME + TRUSTED, handed());
    assertEquals(OPENING, screen(controller.get()));
    // Pausing and resuming after the hand-off, as on return from the browser, must finish the
    // activity.
    controller.pause().resume();
    assertTrue(controller.get().isFinishing());
  }

  @Test public void deepLinkOpensOnlyWorkspaceUrls() {
    trustedBrowser();
    start("https://workspace.example/#/boards");
    assertEquals("org.example.browser https://workspace.example/#/boards" + TRUSTED, handed());
    Uri port443 = Uri.parse("https://workspace.example:443/");
    assertEquals(port443, ObvadexActivity.validatedUrl(port443));
    // An explicit default port is kept as given, while no URL, plain http, another host, user info
    // or another port all fall back to HOME; the URL string doubles as the failure message.
    for (String url : new String[]{null, "http://workspace.example/", "https://a.example/", "https://me@workspace.example/", "https://workspace.example:8443/"}) {
      assertEquals(url, HOME, ObvadexActivity.validatedUrl(url == null ? null : Uri.parse(url)).toString());
    }
  }

  @Test public void offlineShowsRecoveryWithoutLaunch() {
    trustedBrowser();
    online(false);
    Activity activity = start(null).get();
    assertShows(activity, "[startup-recovery]\nFrame-zi\nLet’s get you connected.\nYou’re offline.");
    assertShows(activity, "Startup code: offline\n");
    assertNull(handed());
  }

  @Test public void withoutTrustedBrowserFallsBackAndTimeoutLeavesRecoveryAlone() {
    Activity activity = start(null).get();
    assertShows(activity, "Startup code: browser-unavailable\n");
    assertTrue(click(activity, "Connection help"));
    // Moving past the 20 second timeout must not replace this recovery screen with
    // browser-timeout.
    wait(20);
    assertShows(activity, "Startup code: browser-unavailable\n");
    assertTrue(click(activity, "Open in browser"));
    // This browser lacks the trusted category, so Try again ends in the Custom Tabs fallback and
    // the handed intent carries no trusted marker.
    StandInBrowser.install("org.example.tabs", false);
    assertTrue(click(activity, "Try again"));
    wait(0);
    assertEquals("org.example.tabs " + HOME, handed());
  }

  @Test public void browserThatNeverConnectsTimesOut() {
    shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(trustedBrowser());
    Activity activity = start(null).get();
    // Binding is declared to fail, so only the timeout acts: at 19 seconds the opening screen
    // remains, and at 20 recovery appears.
    wait(19);
    assertEquals(OPENING, screen(activity));
    wait(1);
    assertShows(activity, "Startup code: browser-timeout\n");
  }

  @Test public void pageLoadCrashShowsRecovery() {
    trustedBrowser();
    Activity activity = start(null).get();
    CustomTabsCallback browser = StandInBrowser.session.getCallback();
    // An unknown callback name gets an empty bundle and leaves the screen alone; the crash name
    // gets success and switches to page-load recovery.
    assertTrue(browser.extraCallbackWithResult("other", null).isEmpty());
    assertEquals(OPENING, screen(activity));
    assertTrue(browser.extraCallbackWithResult("quality_enforcement.crash", null).getBoolean("success"));
    assertShows(activity, "Startup code: page-load\n");
  }

  @Test public void recoveryHelpOpensPreferredBrowser() {
    online(false);
    Activity activity = start(null).get();
    // No Open in browser button can be clicked until Connection help has been tapped; a second tap
    // hides it again.
    assertFalse(click(activity, "Open in browser"));
    assertTrue(click(activity, "Connection help"));
    StandInBrowser.install("org.example.other", false);
    assertTrue(click(activity, "Open in browser"));
    assertEquals("org.example.other " + HOME, handed());
    // Once these two are also installed, org.example.other is no longer the browser chosen.
    StandInBrowser.install("org.mozilla.firefox", false);
    StandInBrowser.install("com.microsoft.emmx", false);
    assertTrue(click(activity, "Open in browser"));
    assertEquals("com.microsoft.emmx " + HOME, handed());
    assertTrue(click(activity, "Connection help"));
    assertFalse(click(activity, "Open in browser"));
  }

  @Test public void recreatedActivityRestoresRecoveryOrCloses() {
    online(false);
    // Recreating an offline start restores recovery with code retry, while recreating an online
    // start that has a trusted browser finishes the activity.
    assertShows(start(null).recreate().get(), "Startup code: retry\n");
    trustedBrowser();
    online(true);
    assertTrue(start(null).recreate().get().isFinishing());
  }
}
