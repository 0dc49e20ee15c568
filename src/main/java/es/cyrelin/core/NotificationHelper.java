/*
 * Builds and posts the app's notifications for the service. On Android O and later, each instance
 * registers three channels (system, mentions and info) using the highlight vibration and light
 * preferences. showNotification maps ids to behaviour: 11 is ongoing and never auto-cancelled, 12
 * and 13 auto-cancel, and only 13 gets expanded text. Before Lollipop, notifications come from the
 * Notification constructor, with setLatestEventInfo called by reflection; later versions use
 * NotificationCompat.Builder. Vibration, sound and light are then applied to the built object
 * before posting.
 */
package es.cyrelin.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import es.cyrelin.R;
import es.cyrelin.activity.ChatActivity;
import es.cyrelin.settings.AppPreferences;

import java.lang.reflect.Method;

public class NotificationHelper extends ContextWrapper {

  private NotificationManager manager;
  /**
   * Hold the most recently built notification and builder; each call overwrites them.
   */
  private Notification notification;
  private Context context;
  private NotificationCompat.Builder builder;
  private AppPreferences settings;

  /**
   * Registering an existing channel id only updates its name and description, so changes to the
   * vibration or light preferences after the first registration don't reach these channels.
   */
  NotificationHelper(Context context) {
    super(context);
    this.context = context;
    settings = new AppPreferences(context);
    manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      boolean vibrate = settings.isVibrateHighlight();
      boolean led = settings.isLedHighlight();
      // The system channel has low importance; sound is disabled on all three channels.
      NotificationChannel channel = new NotificationChannel("channel_system", getResources().getString(R.string.channel_system), NotificationManager.IMPORTANCE_LOW);
      channel.setDescription(getResources().getString(R.string.channel_system));
      channel.enableVibration(vibrate);
      channel.enableLights(led);
      channel.setLightColor(0xff00ff00);
      channel.setSound(null, null);
      channel.setImportance(NotificationManager.IMPORTANCE_LOW);
      // The pattern waits 500 ms and then vibrates for 500 ms; the trailing zeros add nothing.
      channel.setVibrationPattern(vibrate ? new long[]{500, 500, 0, 0, 0} : new long[]{});
      channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
      manager.createNotificationChannel(channel);

      // Mentions and info channels use high importance.
      channel = new NotificationChannel("channel_mentions", getResources().getString(R.string.channel_mentions), NotificationManager.IMPORTANCE_HIGH);
      channel.setDescription(getResources().getString(R.string.channel_mentions));
      channel.enableVibration(vibrate);
      channel.enableLights(led);
      channel.setLightColor(0xff00ff00);
      channel.setSound(null, null);
      channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
      channel.setVibrationPattern(vibrate ? new long[]{500, 500, 0, 0, 0} : new long[]{});
      channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
      manager.createNotificationChannel(channel);

      channel = new NotificationChannel("channel_info", getResources().getString(R.string.channel_info), NotificationManager.IMPORTANCE_HIGH);
      channel.setDescription(getResources().getString(R.string.channel_info));
      channel.enableVibration(vibrate);
      channel.enableLights(led);
      channel.setLightColor(0xff00ff00);
      channel.setSound(null, null);
      channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
      channel.setVibrationPattern(vibrate ? new long[]{500, 500, 0, 0, 0} : new long[]{});
      channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
      manager.createNotificationChannel(channel);
    }
  }

/**
 * Builds the ongoing notification shown while the service runs in the
 * foreground.
 */
public Notification buildForegroundNotification() {
  // Build the intent
  Intent intent = new Intent(context, ChatActivity.class);
  // Tapping opens ChatActivity the way the launcher does; NEW_TASK is required because it starts
  // from a non-activity context.
  intent.setAction(Intent.ACTION_MAIN);
  intent.addCategory(Intent.CATEGORY_LAUNCHER);
  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
  // Request code 0 with the same intent yields the same PendingIntent each time.
  PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

  Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
          R.drawable.icon);

  // Older platforms set the event info through reflection
  if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
    notification = new Notification(R.drawable.icon, getResources().getString(R.string.app_name), System.currentTimeMillis());
    // Reflection failures are swallowed, leaving a notification with only its icon and ticker
    // text.
    try {
      Method setLatestEventInfoMethod = notification.getClass().getMethod("setLatestEventInfo",
              new Class[]{
                      Context.class, CharSequence.class, CharSequence.class, PendingIntent.class
              });
      setLatestEventInfoMethod.invoke(notification, context,
              getResources().getString(R.string.app_name),
              getResources().getString(R.string.notification_disconnected),
              pendingIntent);
    } catch (Exception e) {
    }
  } else {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      builder = new NotificationCompat.Builder(context, "channel_system");
    } else builder = new NotificationCompat.Builder(context);
    builder.setContentTitle(getResources().getString(R.string.app_name));
    // Starts as disconnected; notifyStatus later replaces the text under id 11.
    builder.setContentText(getResources().getString(R.string.notification_disconnected));
    builder.setSmallIcon(R.drawable.not);
    builder.setLargeIcon(largeIcon);
    builder.setWhen(System.currentTimeMillis());
    builder.setContentIntent(pendingIntent);
    builder.setVibrate(new long[]{});
    builder.setLights(0xff00ff00, 3000, 3000);
    builder.setCategory(Notification.CATEGORY_PROGRESS);
    builder.setPriority(Notification.PRIORITY_DEFAULT);
    builder.setAutoCancel(false);
    builder.setOngoing(true);
    notification = builder.build();

  }
  // Assignment rather than OR, so FLAG_ONGOING_EVENT is the only flag left set.
  notification.flags = Notification.FLAG_ONGOING_EVENT;
  return notification;
}

  public void cancelNotification(int id) {
    manager.cancel(id);
  }

  public void postNotification(int id, Notification notification) {
    manager.notify(id, notification);
  }

  public void showNotification(int id, String title, String message, boolean vibrate, boolean sound,
                               boolean led, int number, boolean isHighlight) {
    // 11: service status, 12: mentions, 13: information
    boolean isRunning = id == 11;
    // Example: id 12 gives not ongoing, auto-cancel, no big text and channel_mentions on O and
    // later.
    boolean autoCancel = id != 11;
    boolean summary = id == 13;
    Intent intent = new Intent(context, ChatActivity.class);
    intent.setAction(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_LAUNCHER);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

    Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);

    // When the vibration preference is off, it overrides the caller, so nothing below vibrates.
    if (settings.isVibrateHighlight() == false) vibrate = false;
    // Older platforms set the event info through reflection
    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      notification = new Notification(R.drawable.icon, message, System.currentTimeMillis());
      try {
        Method setLatestEventInfoMethod = notification.getClass().getMethod("setLatestEventInfo",
                new Class[]{
                        Context.class, CharSequence.class, CharSequence.class, PendingIntent.class
                });
        setLatestEventInfoMethod.invoke(notification, context, title, message, pendingIntent);
        if (vibrate) notification.defaults |= Notification.DEFAULT_VIBRATE;
        if (sound) notification.defaults |= Notification.DEFAULT_SOUND;
        if (led) {
          notification.ledARGB = 0xff00ff00;
          notification.ledOnMS = 300;
          notification.ledOffMS = 1000;
          notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        }
      } catch (Exception e) {
      }
    } else {
      String channelId = "channel_system";
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        channelId = id == 11 ? "channel_system" : (id == 13 ? "channel_info" : "channel_mentions");
        builder = new NotificationCompat.Builder(context, channelId);
      } else builder = new NotificationCompat.Builder(context);
      builder.setContentTitle(title);
      builder.setContentText(message);
      // A null style for ids other than 13 keeps the single-line text.
      builder.setStyle(summary ? new NotificationCompat.BigTextStyle().bigText(message) : null);
      builder.setSmallIcon(R.drawable.not);
      builder.setLargeIcon(largeIcon);
      builder.setWhen(System.currentTimeMillis());
      builder.setContentIntent(pendingIntent);
      builder.setVibrate(vibrate ? new long[]{500, 500, 0, 0, 0} : new long[]{});
      builder.setLights(0xff00ff00, 3000, 3000);
      builder.setCategory(Notification.CATEGORY_PROGRESS);
      // Priority only matters below O; from O on, the channel's importance applies.
      builder.setPriority(isHighlight ? Notification.PRIORITY_HIGH : Notification.PRIORITY_DEFAULT);
      builder.setAutoCancel(autoCancel);
      builder.setOngoing(isRunning);
      builder.setNumber(number);
      notification = builder.build();

    }

    // These post-build changes apply on both branches, so on older platforms the alerts set inside
    // the try are set again here.
    notification.number = number;
    // For id 11, assignment drops every other flag, including the light flag from setLights,
    // before the led branch may add it back.
    if (isRunning) notification.flags = Notification.FLAG_ONGOING_EVENT;
    if (sound) notification.defaults |= Notification.DEFAULT_SOUND;

    if (led) {
      notification.ledARGB = 0xff00ff00;
      notification.ledOnMS = 300;
      notification.ledOffMS = 1000;
      notification.flags |= Notification.FLAG_SHOW_LIGHTS;
    }

    if (vibrate) {
      notification.defaults |= Notification.DEFAULT_VIBRATE;
    }

    postNotification(id, notification);
  }
}
