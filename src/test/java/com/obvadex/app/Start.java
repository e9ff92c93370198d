/*
 * Shared helpers for the activity tests, plus a runnable test that prints one start. launch builds
 * a launcher or link intent and runs the activity through setup. screen flattens the view tree to
 * text, and handed pops the next activity the app started and formats it.
 */
package com.obvadex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.browser.customtabs.TrustedWebUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The start, on Robolectric: `mvn test -Dtest=Start [-Durl=...]` prints the screen and what the browser gets. */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test public void start() {
    StandInBrowser.install("org.example.browser", true);
    Activity activity = launch(System.getProperty("url")).get();
    System.out.println(screen(activity));
    // This runs main-looper work that is already due, so the hand-off is printed after the first
    // screen.
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("Handed to the browser: " + handed());
  }

  /** As a launcher tap, or a link when url is given. */
  static ActivityController<ObvadexActivity> launch(String url) {
    Intent tap = url == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER) : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    return Robolectric.buildActivity(ObvadexActivity.class, tap).setup();
  }

  /** The texts, after each screen's tag in brackets. */
  static String screen(Activity activity) { return texts(activity.getWindow().getDecorView()).toString().trim(); }

  private static StringBuilder texts(View view) {
    StringBuilder texts = new StringBuilder();
    // The walk is pre-order: a tagged view adds its tag in brackets before its own text and its
    // children's. Each TextView, buttons included, adds its text and a newline, which gives
    // "[branded-startup]\nFrame-zi\n" for the opening screen before screen trims it.
    if (view.getTag() != null) texts.append("[").append(view.getTag()).append("]\n");
    if (view instanceof TextView) texts.append(((TextView) view).getText()).append("\n");
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.append(texts(((ViewGroup) view).getChildAt(i)));
    return texts;
  }

  static String handed() {
    // Each call removes one intent from the started-activity queue, so null means nothing further
    // was started.
    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    return intent == null ? null : intent.getPackage() + " " + intent.getData()
        + (intent.getBooleanExtra(TrustedWebUtils.EXTRA_LAUNCH_AS_TRUSTED_WEB_ACTIVITY, false) ? " (Trusted Web Activity)" : "");
  }
}
