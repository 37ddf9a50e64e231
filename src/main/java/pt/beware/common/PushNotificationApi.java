/*
 * Registers and unregisters this device's push token with the remote API through BewareApi
 * requests that return Bolts Tasks. Registration can also record "serverId:appId:customerId" in a
 * hidden file named after the package on external storage. If a different record is found there,
 * the code first asks the server to remove the old registration using the stored values, then
 * overwrites the file. Failures are logged and turned into null results instead of failed tasks.
 */
package pt.beware.common;

import android.os.Environment;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.CFApp;
import com.renleren.common.utils.FileUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.TaskUtils;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class PushNotificationApi extends BewareApi {
  public <T extends BewareApi> PushNotificationApi(T api) {
    super(api);
  }

  /**
   * <b>Remote API:</b> registertoken=true;token=&lt;token&gt;;operatingsystem=android
   *
   * @param token push notification token
   */
  public Task<Integer> sendPushNotificationId(final String token) {
    return sendPushNotificationId(token, false);
  }

  /**
   * <b>Remote API:</b> registertoken=true;token=&lt;token&gt;;operatingsystem=android
   *
   * @param token push notification token
   * @param store whether to keep the registration in a file on external storage
   */
  public Task<Integer> sendPushNotificationId(final String token, final boolean store) {
    return get(
        "registertoken=true;token=" + token + ";operatingsystem=android",
        Integer.class, true
    ).onSuccess(new Continuation<Integer, Integer>() {
      @Override
      public Integer then(Task<Integer> task) throws Exception {
        Integer serverId = task.getResult();
        Log.i(TAG, "Push Notification Server Id: " + serverId);
        if (store) {
          // For example, server id 42 gives "42:" followed by this instance's app and customer
          // ids. Comparing this string with the file shows whether the device was last registered
          // under the same ids.
          String registration = String.format("%d:%d:%s", serverId, mAppId, mCustomerId);
          File file = new File(
              Environment.getExternalStorageDirectory(),
              "." + CFApp.getContext().getPackageName()
          );

          if (file.exists()) {
            String stored = FileUtils.StrFromFile(file);
            if (StringUtils.isNotEmpty(stored)) {
              // Same registration as last time, so the file is left as it is.
              if (stored.equals(registration)) {
                return serverId;
              } else {
                try {
                  // The stored server id is passed as the token, with the old app and customer
                  // ids. The returned task is not awaited. A record with fewer than three parts
                  // throws, is caught, and is then overwritten.
                  String[] split = stored.split(":");
                  removePushNotificationId(split[0], split[1], split[2]);
                } catch (Exception e) {
                  Log.w(TAG, "Failed to parse the store push id string: " + stored, e);
                  Log.d(TAG, "Overwriting the file with new string.");
                }
              }
            }
          }

          // Reached when the file is absent, empty or holds a different record.
          FileUtils.StrToFile(registration, file);
        }
        return serverId;
      }
    }).continueWith(new Continuation<Integer, Integer>() {
      @Override
      public Integer then(Task<Integer> task) throws Exception {
        // Covers failures of both the request and the file handling, which run in the onSuccess
        // step.
        if (TaskUtils.hasErrors(
            TAG, "Push Notification registration failed!!!1", task
        )) {
          // Turns console logging on for a moment so the failure line is printed, then restores
          // the caller's setting.
          boolean log = Log.isConsoleLogging();
          Log.setConsoleLogging(true);
          Log.i(TAG, "Push Notification registration failed!!!1");
          Log.setConsoleLogging(log);
          return null;
        }

        return task.getResult();
      }
    });
  }

  /**
   * <b>Remote API:</b> removetoken=true;tokenid=&lt;token&gt;
   *
   * @param token push notification token
   */
  public Task<Boolean> removePushNotificationId(String token) {
    Log.i(TAG, "Will remove Push Notif. ID " + token);
    return get(
        "removetoken=true;tokenid=" + token,
        Boolean.class, true
    ).continueWith(getRemovePushIDContinuation());
  }

  /**
   * Uses get2 and sends the old application and customer ids, so the server can drop a
   * registration made under other ids.
   */
  public Task<Boolean> removePushNotificationId(String token, String oldAppId, String oldCustomerId) {
    Log.i(TAG, "Will remove Push Notif. ID " + token);
    return get2(
        "removetoken=true;tokenid=" + token + ";applicationId=" + oldAppId + ";customerId=" + oldCustomerId,
        Boolean.class, true
    ).continueWith(getRemovePushIDContinuation());
  }

  /**
   * Only logs the outcome and always yields null, so callers cannot read whether the token was
   * removed.
   */
  private Continuation<Boolean, Boolean> getRemovePushIDContinuation() {
    return new Continuation<Boolean, Boolean>() {
      @Override
      public Boolean then(Task<Boolean> task) throws Exception {
        Boolean removed = task.getResult();
        Exception error = task.getError();
        if (error != null) {
          Log.w(TAG, "Push Notification registration removal failed!");
          TaskUtils.logAggregateException(error);
        } else {
          Log.i(TAG, "Removed Device Id? " + Boolean.toString(removed));
        }
        return null;
      }
    };
  }
}
