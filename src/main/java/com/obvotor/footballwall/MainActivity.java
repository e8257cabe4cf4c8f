package com.obvotor.footballwall;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Registered before super.onCreate, which builds the bridge from the plugins registered so
    // far.
    registerPlugin(NativePlayerPlugin.class);
    super.onCreate(savedInstanceState);
    // Keep the screen on while the wall is in the foreground.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // Route the BACK key to the web UI first, and only minimise the app when
    // the web layer reports it has nothing left to handle.
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && getBridge() != null) {
      // Both the down and up events are consumed, but only the up event asks the web layer.
      if (event.getAction() == KeyEvent.ACTION_UP) {
        getBridge().getWebView().evaluateJavascript(
          "(window.__tvBack && window.__tvBack()) ? 'yes' : 'no'",
          (String result) -> {
            // The result arrives JSON-encoded, so only the quoted "yes" counts; anything else,
            // null included, minimises.
            if (!"\"yes\"".equals(result)) moveTaskToBack(true);
          });
      }
      return true;
    }
    return super.dispatchKeyEvent(event);
  }
}
