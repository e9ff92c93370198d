// Stand-in for a browser under Robolectric; it keeps the last session to raise callbacks through.
package com.obvadex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;

public class StandInBrowser extends CustomTabsService {
  static CustomTabsSessionToken session;

  /** Installs it, with Trusted Web Activities when trusted; returns its service. */
  static ComponentName install(String pkg, boolean trusted) {
    ShadowPackageManager manager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    ComponentName activity = new ComponentName(pkg, pkg + ".Browser"), service = new ComponentName(pkg, pkg + ".Tabs");
    IntentFilter links = new IntentFilter(Intent.ACTION_VIEW), tabs = new IntentFilter(ACTION_CUSTOM_TABS_CONNECTION);
    links.addCategory(Intent.CATEGORY_DEFAULT); links.addCategory(Intent.CATEGORY_BROWSABLE); links.addDataScheme("https");
    if (trusted) tabs.addCategory(TRUSTED_WEB_ACTIVITY_CATEGORY);
    manager.addActivityIfNotPresent(activity); manager.addIntentFilterForActivity(activity, links);
    manager.addServiceIfNotPresent(service); manager.addIntentFilterForService(service, tabs);
    Intent bind = new Intent(ACTION_CUSTOM_TABS_CONNECTION).setPackage(pkg);
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, service,
        Robolectric.setupService(StandInBrowser.class).onBind(bind));
    return service;
  }

  @Override protected boolean newSession(CustomTabsSessionToken token) { session = token; return true; }
  @Override protected boolean warmup(long flags) { return true; }
  /**
   * Apart from warmup and newSession, every hook here refuses or returns nothing, so a caller
   * asking for prefetch, messages, visuals, files or origin validation gets a failure result.
   */
  @Override protected boolean mayLaunchUrl(CustomTabsSessionToken token, Uri url, Bundle extras, List<Bundle> others) { return false; }
  @Override protected Bundle extraCommand(String name, Bundle args) { return null; }
  @Override protected boolean updateVisuals(CustomTabsSessionToken token, Bundle bundle) { return false; }
  @Override protected boolean requestPostMessageChannel(CustomTabsSessionToken token, Uri origin) { return false; }
  @Override protected int postMessage(CustomTabsSessionToken token, String message, Bundle extras) { return RESULT_FAILURE_DISALLOWED; }
  @Override protected boolean validateRelationship(CustomTabsSessionToken token, int relation, Uri origin, Bundle extras) { return false; }
  @Override protected boolean receiveFile(CustomTabsSessionToken token, Uri uri, int purpose, Bundle extras) { return false; }
}
