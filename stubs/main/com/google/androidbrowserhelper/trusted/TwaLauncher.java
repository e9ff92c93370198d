// Stand-in for androidbrowserhelper's TwaLauncher, not served in the version the app calls.
package com.google.androidbrowserhelper.trusted;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

import java.util.List;

public class TwaLauncher {
  public interface FallbackStrategy {
    void launch(Context context, TrustedWebActivityIntentBuilder builder, String providerPackage, Runnable completionCallback);
  }

  public interface SplashScreenStrategy {}

  public static final FallbackStrategy CCT_FALLBACK_STRATEGY = (context, builder, providerPackage, completionCallback) -> {
    CustomTabsIntent tab = builder.buildCustomTabsIntent();
    tab.intent.setPackage(providerPackage);
    tab.launchUrl(context, builder.getUri());
    if (completionCallback != null) completionCallback.run();
  };

  private final Context context;
  private CustomTabsServiceConnection connection;

  public TwaLauncher(Context context) { this.context = context; }

  /**
   * The splash argument is ignored here, unlike androidbrowserhelper, where a SplashScreenStrategy
   * is told of the launch and may configure the builder.
   */
  public void launch(TrustedWebActivityIntentBuilder builder, CustomTabsCallback callback, SplashScreenStrategy splash,
      Runnable completionCallback, FallbackStrategy fallback) {
    PackageManager manager = context.getPackageManager();
    Intent service = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
    // This takes the first resolved package, whereas the library's provider picker weighs the
    // user's default browser first.
    String trusted = firstPackage(manager.queryIntentServices(new Intent(service).addCategory(CustomTabsService.TRUSTED_WEB_ACTIVITY_CATEGORY), 0));
    if (trusted == null) {
      String browser = firstPackage(manager.queryIntentServices(service, 0));
      if (browser == null) browser = firstPackage(manager.queryIntentActivities(
          new Intent(Intent.ACTION_VIEW, Uri.parse("https://")).addCategory(Intent.CATEGORY_BROWSABLE), 0));
      fallback.launch(context, builder, browser, completionCallback);
      return;
    }
    connection = new CustomTabsServiceConnection() {
      @Override public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
        builder.build(client.newSession(callback)).launchTrustedWebActivity(context);
        if (completionCallback != null) completionCallback.run();
      }
      @Override public void onServiceDisconnected(ComponentName name) {}
    };
    if (!CustomTabsClient.bindCustomTabsService(context, trusted, connection)) connection = null;
  }

  public void destroy() {
    if (connection != null) context.unbindService(connection);
    connection = null;
  }

  private static String firstPackage(List<ResolveInfo> found) {
    if (found.isEmpty()) return null;
    ResolveInfo info = found.get(0);
    return info.serviceInfo != null ? info.serviceInfo.packageName : info.activityInfo.packageName;
  }
}
