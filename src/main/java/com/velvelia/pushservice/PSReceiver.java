/*
 * Schedules local notifications as AlarmManager broadcasts back to this receiver, and decides on
 * each arriving broadcast whether and how to show a status-bar notification. The static schedule
 * methods pack title, text, icon names, sound, vibrate and lights switches and colour into intent
 * extras. Both use the stored last-shown id plus one as the push id and as the PendingIntent
 * request code. onReceive reads those extras, gates on an optional uid match and on the id being
 * above the stored id, builds the notification, reports statistics and then chooses by flag
 * whether to show it. sendmynotif saves each shown id in default shared preferences, where the
 * schedule, cancel and gate steps read it back.
 */
package com.velvelia.pushservice;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

public class PSReceiver extends BroadcastReceiver {

	static final String LOG_TAG = "psvpush_UnityPlugin";
	/**
	 * Gates most debug logging, but several Log.d calls in onReceive and sendmynotif run
	 * regardless of it.
	 */
	private static boolean TurnOnLog = true;
	static PowerManager pm;
	static PowerManager.WakeLock wl;

	/**
	 * Passes an empty large icon name, so onReceive skips the large icon, and the fixed colour
	 * 0xAA66CC, which is used for accent and lights.
	 */
	public static void SetNotification(Context context, long time,
			String title, String text, String ticker, int sound, int vibrate,
			int lights, String s_icon_name) {
		SetNotification(context, time, title, text, ticker, sound, vibrate,
				lights, s_icon_name, "", 0xAA66CC);
	}

	/**
	 * time is a delay in ms from now, not an absolute time. With stored lastnotifid "5" the alarm
	 * gets id 6 and request code 6, and a second call before anything is shown computes 6 again,
	 * replacing the first alarm and its extras.
	 */
	public static void SetNotification(Context context, long time,
			String title, String text, String ticker, int sound, int vibrate,
			int lights, String s_icon_name, String l_icon_name, int color) {

		int id = getlastnotif(context) + 1;
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, PSReceiver.class);
		intent.putExtra("pushid", id);
		intent.putExtra("gamepackage", context.getPackageName());
		// An empty muid is too short for the uid check in onReceive, so locally scheduled pushes
		// skip it.
		intent.putExtra("muid", "");
		intent.putExtra("title", title);
		intent.putExtra("text", text);
		intent.putExtra("url", "");
		intent.putExtra("version", "");
		// Flag 0 makes onReceive show the notification under the fixed id 1.
		intent.putExtra("flag", 0);
		intent.putExtra("s_icon", s_icon_name);
		intent.putExtra("l_icon", l_icon_name);
		intent.putExtra("vibrate", vibrate == 1);
		intent.putExtra("sound", sound == 1);
		intent.putExtra("lights", lights == 1);
		intent.putExtra("ticker", ticker);
		intent.putExtra("color", color);

		// RTC_WAKEUP counts wall-clock time and wakes the device when the alarm fires.
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time,
				PendingIntent.getBroadcast(context, id, intent,
						PendingIntent.FLAG_UPDATE_CURRENT));
	}

	public static void SetRepeatingNotification(Context context, long time,
			String title, String text, String ticker, long interval,
			int sound, int vibrate, int lights, String s_icon_name,
			String l_icon_name, int color) {

		int id = getlastnotif(context) + 1;
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, PSReceiver.class);
		intent.putExtra("pushid", id);
		intent.putExtra("gamepackage", context.getPackageName());
		intent.putExtra("muid", "");
		intent.putExtra("title", title);
		intent.putExtra("text", text);
		intent.putExtra("url", "");
		intent.putExtra("version", "");
		intent.putExtra("flag", 0);
		intent.putExtra("s_icon", s_icon_name);
		intent.putExtra("l_icon", l_icon_name);
		intent.putExtra("vibrate", vibrate == 1);
		intent.putExtra("sound", sound == 1);
		intent.putExtra("lights", lights == 1);
		intent.putExtra("ticker", ticker);
		intent.putExtra("color", color);

		// The first firing is time ms from now, then it repeats every interval ms with the same
		// pushid. Showing a flag-0 notification sets the last shown id to 1, so repeats pass the id
		// check in onReceive while no push with this id or a higher one is shown in between.
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
				+ time, interval,
				PendingIntent.getBroadcast(context, id, intent,
						PendingIntent.FLAG_UPDATE_CURRENT));
	}

	@SuppressLint("UseValueOf")
	private static int getlastnotif(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		int lastnotif;
		try {
			lastnotif = Integer.parseInt(sp.getString("lastnotifid", "1"));
		} catch (Exception err) {
			if (TurnOnLog)
				Log.d(LOG_TAG, "PSReceiver.getlastnotifid.err:" + err);
			lastnotif = 1;
		}
		return lastnotif;
	}

	/**
	 * Stored as a string to match the parser, and committed synchronously so the value is written
	 * before the notification is posted.
	 */
	private void setlastnotif(Context context, int lastid) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = sp.edit();
		ed.putString("lastnotifid", "" + lastid);
		ed.commit();
	}

	/**
	 * Records the latest news item for other readers of the preferences. psflag 1 or 3 is stored
	 * as "1" and every other value as "0", so psflag 2 stores "0".
	 */
	public void setlastnews(Context context, String pstitle, String psimgurl,
			String psdescr, int psflag, String pspackage) {

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = sp.edit();
		ed.putString("psisnews", "1");
		ed.putString("pstitle", pstitle);
		ed.putString("psimgurl", psimgurl);
		ed.putString("psdescr", psdescr);
		if ((psflag == 1) | (psflag == 3))
			ed.putString("psflag", "1");
		else
			ed.putString("psflag", "0");

		ed.putString("pspackage", pspackage);

		if (TurnOnLog)
			Log.d(LOG_TAG, "PSReceiver.setlastnews.pspackage=" + pspackage
					+ " isnews=1 pstitle=" + pstitle + " psimgurl=" + psimgurl
					+ " psflag=" + psflag);
		ed.commit();
	}

	@SuppressLint({ "NewApi", "Wakelock" })
	@Override
	public void onReceive(Context context, Intent intent) {
		int lastnotif = getlastnotif(context);
		Log.d(LOG_TAG, "PSReceiver.onReceive.lastnotif=" + lastnotif);
		Log.d(LOG_TAG, "PSReceiver.onReceive.package=" + context.getPackageName());
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		String psuid = sp.getString("UID", "");
		int id = intent.getIntExtra("pushid", 0);
		if (TurnOnLog)
			Log.d(LOG_TAG, "PSReceiver.onReceive.id=" + id);
		boolean donotif = true;
		// проверка на uid для push от сервиса
		String muid = intent.getStringExtra("muid");
		// The uid check runs only when muid has more than 2 characters, so null or empty muid
		// skips it. A mismatch with the stored UID suppresses everything below.
		if ((muid != null) && (muid.length() > 2)) {
			// если не совпадает
			if (!muid.equals(psuid))
				donotif = false;
		}
		// The push id must exceed the stored last id. With the default stored 1, a broadcast
		// without a pushid reads as 0 and is dropped.
		if ((id > lastnotif) & donotif) {

			String gamepackage = intent.getStringExtra("gamepackage");
			String title = intent.getStringExtra("title");
			String text = intent.getStringExtra("text");
			String url = intent.getStringExtra("url");
			String version = intent.getStringExtra("version");
			int flag = intent.getIntExtra("flag", 0);
			String s_icon = intent.getStringExtra("s_icon");
			String l_icon = intent.getStringExtra("l_icon");
			String ticker = intent.getStringExtra("ticker");
			boolean sound = intent.getBooleanExtra("sound", false);
			boolean vibrate = intent.getBooleanExtra("vibrate", false);
			boolean lights = intent.getBooleanExtra("lights", false);
			int color = intent.getIntExtra("color", 0);
			String newstitle = intent.getStringExtra("newstitle");
			String newsimg = intent.getStringExtra("newsimg");
			String newsdescr = intent.getStringExtra("newsdescr");
			String group = intent.getStringExtra("group");
			
			// An icon name or title shorter than 2 characters is replaced by the app-wide values
			// saved in preferences.
			if ((s_icon == null) || (s_icon.length() < 2))
				s_icon = sp.getString("s_app_icon", "");
			
			if ((title == null) || (title.length() < 2))
				title = sp.getString("blank_title", "");
			
			if (l_icon == null)
				l_icon = "";
			
			// Absent news fields fall back to the notification's own title and text.
			if (newstitle == null)
				newstitle = title;
			if (newsimg == null)
				newsimg = "";
			if (newsdescr == null)
				newsdescr = text;
			Uri addr = Uri.parse("");
			Intent go_app;

			if (url.length() > 0) {
				// переделка ссылки цепляем http если надо
				if (url.length() > 7) {
					if ((url.substring(0, 7).equals("http://") | url
							.substring(0, 8).equals("https://") | url
							.substring(0, 8).equals("market:/")))
						addr = Uri.parse(url);
					else
						addr = Uri.parse("http://" + url);
				} else
					addr = Uri.parse("http://" + url);

				// Only flag 1 with group "0" opens the address in a viewer. Otherwise the tap
				// sends an Intent whose action string is the game package name.
				if ((flag == 1) && group.equals("0"))
					go_app = new Intent(Intent.ACTION_VIEW, addr);
				else
					go_app = new Intent(gamepackage);

			} else {
				go_app = new Intent(gamepackage);
			}
			
			// запоминаем последний флаг и что это новости
			if (flag == 1) {
				// This also takes the url from index 20; a shorter url leaves the package empty.
				if (!group.equals("0"))
					setlastnews(context, newstitle, newsimg, newsdescr, flag,
							url.substring(Math.min(20, url.length()), url.length()));
			} else if (flag > 1)
				setlastnews(context, newstitle, newsimg, text, flag, gamepackage);

			// создаем нотификашку

			/**
			 * Get our current resources so we can easily get information that's
			 * stored for us.
			 */
			Resources res = context.getResources();
			/**
			 * Get the PendingIntent ready for when the notification is tapped.
			 */
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					go_app, 0);

			/**
			 * Create a new notification builder object from our current
			 * context.
			 */
			Notification.Builder builder = new Notification.Builder(context);

			// Auto-cancel removes the notification once it is tapped. The colour is applied here
			// as the accent and below for the lights.
			builder.setContentIntent(contentIntent)
					.setWhen(System.currentTimeMillis()).setAutoCancel(true)
					.setContentTitle(title).setContentText(text)
					.setTicker(ticker).setColor(color);
			// Blinks the lights in the notification colour, 1000 ms on and 1000 ms off.
			if (lights)
				builder.setLights(color, 1000, 1000);

			// small icon, falling back to the app icon from preferences
			if ((s_icon != null) && s_icon.length() > 0) {
				try {
					// Looks up the drawable by name in this app's package. If that throws, it
					// retries with the icon name saved under s_app_icon.
					builder.setSmallIcon(res.getIdentifier(s_icon, "drawable",
							context.getPackageName()));
				} catch (Exception e) {
					s_icon = sp.getString("s_app_icon", "");
					builder.setSmallIcon(res.getIdentifier(s_icon, "drawable",
							context.getPackageName()));
				}
			}

			// optional large icon, decoded from a drawable resource
			if ((l_icon != null) && l_icon.length() > 0) {
				try {
					// A failed decode is ignored, so the notification still shows without a large
					// icon.
					Bitmap bm = BitmapFactory.decodeResource(res, res
							.getIdentifier(l_icon, "drawable",
									context.getPackageName()));
					builder.setLargeIcon(bm);
				} catch (Exception e) {
				}
			}
			// Passing null explicitly clears any sound, and the vibrate branch below does the same
			// for vibration.
			if (sound) {
				builder.setSound(RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			} else {
				builder.setSound(null);
			}
			if (vibrate) {
				// The pattern waits 1000 ms, then vibrates for 1000 ms.
				builder.setVibrate(new long[] { 1000, 1000 });
			} else {
				builder.setVibrate(null);
			}
			Notification notification = builder.getNotification();

			Log.d(LOG_TAG, "PSReceiver.onReceive.Show");
			String datestr = PSInit.currentdatetime(context);
			String PropertyID = sp.getString("PropertyID",
					"UA-00000000-0");
			String ClientID = sp.getString("ClientID", "");
			// Statistics are sent before the flag decision. Every push that passes the gates is
			// reported, even when the switch below does not show it.
			PSService.PSSendStatistic(context, psuid, datestr, id,
					PropertyID, ClientID);

			switch (flag) {
			// просто показать 0
			case 0:
				// Every flag-0 notification is posted under id 1. Each one replaces the previous
				// one, and the stored last id is reset to 1.
				sendmynotif(context, 1, notification);
				break;
			// установка наличие rk=
			case 1:
				String newpackageName = "";
				try {
					// The package to check is taken from index 20 of the url. If the url is
					// shorter, the substring throws and the name stays empty.
					newpackageName = url.substring(20, url.length());
				} catch (Exception e) {
					if (TurnOnLog)
						Log.d(LOG_TAG,
								"PSReceiver.onReceive.Flag=1, Bad rk "
										+ newpackageName);
				}
				// The notification is shown only when the package is reported as not installed.
				if (!isPackageInstalled(context, newpackageName))
					sendmynotif(context, id, notification);
				break;
			case 2:
				sendmynotif(context, id, notification);
				break;
			// наличие старой версии игры
			case 3:
				String current_version = "";
				try {
					current_version = context.getPackageManager()
							.getPackageInfo(context.getPackageName(), 0).versionName;
				} catch (Exception e) {
				}
				// The notification is shown only when the pushed version differs from the
				// installed versionName. If the lookup failed, the installed version is compared
				// as "".
				if (!version.equals(current_version))
					sendmynotif(context, id, notification);
				break;
			// простоя новостенотификация с 4 флагом
			case 4:
				sendmynotif(context, id, notification);
				break;

			// Other flags show nothing, although statistics were already sent above.
			default:
				break;
			}

		}

		Log.d(LOG_TAG, "PSReceiver.onReceive.ok");
	}

	private void sendmynotif(Context context, int id, Notification notification) {
		// показываем то что получилось
		try {

			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// The id is saved before posting, so it is stored even if notify then throws. Posting
			// again with the same id replaces the earlier notification.
			setlastnotif(context, id);
			notificationManager.notify(id, notification);
			Log.d(LOG_TAG, "PSReceiver.sendmynotif.All Send");
		} catch (Exception err) {
			Log.d(LOG_TAG, "PSReceiver.sendmynotif.ERROR: " + err);
		}
	}

	public static boolean isPackageInstalled(Context context,
			String packagename) {
		boolean found = true;
		PackageManager pm = context.getPackageManager();
		// Any exception from the lookup, not only a missing package, counts as not installed.
		try {
			pm.getPackageInfo(packagename, 0);

		} catch (Exception e) {
			found = false;
		}

		return found;
	}

	public static void CancelNotification(Context context) {
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// This intent carries no extras, which still matches the scheduled one because
		// PendingIntent matching ignores extras.
		Intent intent = new Intent(context, PSReceiver.class);
		// The pending local notification uses the request code of the two schedule calls.
		PendingIntent sender = PendingIntent.getBroadcast(context,
				getlastnotif(context) + 1, intent, 0);
		am.cancel(sender);
	}

}
