/*
 * Receives Cordova plugin calls and maps each action name to RadioService playback or alarm calls.
 * A single RadioService is built lazily from the application context on the first call and then
 * reused, except that "clean" stops it and replaces it with a fresh instance.
 */
package com.elravio;

import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class AndroidRadio extends CordovaPlugin {

  private RadioService radioService;


  @Override
  public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
    if (radioService == null) {
      radioService = new RadioService(webView.getContext().getApplicationContext());
    }
    // The "start", "stop" and "startStop" branches return true without calling callbackContext, so
    // the script side gets no success or error result for them.
    if ("start".equals(action)) {
      String streamUrl = data.getString(0);
      start(streamUrl);
      return true;
    }
    if ("stop".equals(action)) {
      this.stop();
      return true;
    }
    if ("startStop".equals(action)) {
      String streamUrl = data.getString(0);
      this.startStop(streamUrl);
      return true;
    }
    if ("stopAlarm".equals(action)) {
      RadioService.stopAlarm();
      callbackContext.success();
      return true;
    }
    if ("clean".equals(action)) {
      this.radioService.stop();
      this.radioService = new RadioService(webView.getContext().getApplicationContext());
      callbackContext.success();
      return true;
    }
    // Returning false makes Cordova report the action name as unknown.
    return false;
  }


  private void startStop(String streamUrl){
    Log.e("AndroidAutoService", "AndroidRadio startStop " + streamUrl);
    // The literal text "null" in place of a URL selects stop rather than play.
    if ("null".equals(streamUrl)) {
      this.stop();
    } else {
      this.start(streamUrl);
    }
  }

  private void start(String streamUrl){
    Log.e("AndroidAutoService", "AndroidRadio start " + streamUrl);

    radioService.play(streamUrl, cordova.getActivity());
  }

  private void stop(){
    radioService.stop();
  }

}
