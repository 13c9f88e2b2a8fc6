/*
 * Hosts the Capacitor bridge, registers the app's four native plugins and keeps the game
 * fullscreen with the screen always on. System bars are hidden when the activity is created and
 * again whenever the window regains focus.
 */
package com.zenvino.jumpstack;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins are registered before super.onCreate, because that call creates the bridge that
    // loads them.
    registerPlugin(RewardedContinuePlugin.class);
    registerPlugin(PlayBillingPlugin.class);
    registerPlugin(CloudSessionPlugin.class);
    registerPlugin(RaidNotificationsPlugin.class);
    super.onCreate(savedInstanceState);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    hideBars();
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Bars can reappear after a swipe or a dialog, so they are hidden again whenever focus
    // returns.
    if (hasFocus) hideBars();
  }

  private void hideBars() {
    WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
    controller.hide(WindowInsetsCompat.Type.systemBars());
    controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
  }
}
