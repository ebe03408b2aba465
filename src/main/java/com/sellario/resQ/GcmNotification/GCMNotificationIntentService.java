/*
 * Turns Google Cloud Messaging data messages into local work, choosing the action from the Opcode
 * extra: system notifications, rows in the notification history database, flash and alarm runs,
 * location reports to the server, or an in-process broadcast. onCreate picks the notification
 * sound once. onHandleIntent runs on the IntentService worker thread: it restarts ResQWatchService
 * when setup is done, then passes the payload to one of the private notification builders or to
 * reportOnlyInRangeLocation. Those builders share the sound URI field and draw random notification
 * ids from 1000 to 9998, except incident alerts, which use id 10. Setup status, user name,
 * registration id and last known position come from the CreateUser SharedPreferences and App's
 * preference store, and every intent ends with GcmBroadcastReceiver.completeWakefulIntent.
 */
package com.sellario.resQ.GcmNotification;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.sellario.resQ.R;
import com.sellario.resQ.activity.DashBoard;
import com.sellario.resQ.activity.SettingsNewDesign;
import com.sellario.resQ.activity.SplashScreen;
import com.sellario.resQ.activity.TrackerMapActivity;
import com.sellario.resQ.alarm.FlashSilentAsyncTask;
import com.sellario.resQ.app.App;
import com.sellario.resQ.app.AppConfig;
import com.sellario.resQ.app.Constants;
import com.sellario.resQ.model.NotificationHistory;
import com.sellario.resQ.service.ResQWatchService;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * As an IntentService, it queues incoming intents and handles them one at a time on a single
 * worker thread, so two pushes never run onHandleIntent at the same time.
 */
public class GCMNotificationIntentService extends IntentService {
	public static final int NOTIFICATION_ID = 1;
	public static final String TAG = "GCMSERVICE";
	NotificationCompat.Builder builder;
	private NotificationManager mNotificationManager;
	String spMessage, spProfileUrl, spUserName;
	/**
	 * Set in onCreate and passed to setSound by every notification builder here, including the
	 * picture notification built in the inner AsyncTask.
	 */
	private Uri NOTIFICATION_URI = null;

	/**
	 * Read only by the RingDevice error log; the ReportOnlyInRange branch declares locals with
	 * these same names, which shadow these fields there.
	 */
	public String FlashLights = "true";
	public String SetAlarm = "true";


	/**
	 * The string passed to super names the worker thread that IntentService creates.
	 */
	public GCMNotificationIntentService() {
		super("GcmIntentService");
	}

	/**
	 * A sound URI stored under NOTIFICATION_URI in App's preferences wins; otherwise the system
	 * default notification ringtone is used. It is read once per service instance, so all
	 * notifications built during that instance share the same sound.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		if (App.getPref().getString("NOTIFICATION_URI") != null) {
			NOTIFICATION_URI = Uri.parse(App.getPref().getString("NOTIFICATION_URI"));
		} else {
			NOTIFICATION_URI = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION);
		}
		Log.d("notification", "onActivityResult: " + NOTIFICATION_URI);
	}


	/**
	 * Handles one push intent. Only regular data messages with non-empty extras are acted on. For
	 * these it first makes sure ResQWatchService is running, then branches on Opcode. The wakeful
	 * intent is completed at the end whatever branch ran.
	 */
	@SuppressLint("LongLogTag")
	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		// CreateUser preferences supply the UNAME stored with each history record written below.
		SharedPreferences sp = getSharedPreferences("CreateUser", Context.MODE_PRIVATE);
		if (!extras.isEmpty()) {
			// Send-error and deleted message types are received but deliberately do nothing; only
			// MESSAGE_TYPE_MESSAGE reaches the Opcode dispatch.
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

				if (App.Debug) {
					Log.d(TAG, "MYTAG : IncidentCode" + extras.get("IncidentCode"));
					Log.d(TAG, "MYTAG : Title" + extras.get("Title"));
					Log.d(TAG, "MYTAG : gcm.notification.title " + extras.get("gcm.notification.title"));
					Log.d(TAG, "MYTAG : gcm.notification.body " + extras.get("gcm.notification.body"));
					Log.d(TAG, "MYTAG : gcm.notification.body " + extras.get("Opcode"));
					Log.d(TAG, "MYTAG : gcm.notification.body " + extras.get("Location"));
				}

				// Setup counts as done when IsSETUP is non-empty; only then is the watch service
				// started, and only if it is not already among the running services.
				if(getLoginStatus(GCMNotificationIntentService.this)){
					Log.d(TAG, "onReceive:IsSetup done ");
					if(!isMyServiceRunning(ResQWatchService.class,GCMNotificationIntentService.this)){
						Log.d(TAG, "onReceive:service not running restarting again ");
						Intent i=new Intent(GCMNotificationIntentService.this, ResQWatchService.class);
						startService(i);
					}else{
						Log.d(TAG, "onReceive:service already running  again ");
					}
				}else{
					Log.d(TAG, "onReceive:IsSetup is not done ");
				}

				String opcode=null;
				opcode= (String) extras.get("Opcode");
				if (opcode!=null){
					Log.d(TAG, "onHandleIntent: Opcode  : "+ opcode);
				}
				// With no Opcode extra nothing else happens. Opcodes are matched
				// case-insensitively, and an opcode matching no branch is ignored.
				if (opcode!=null){

				// SafeLocationNotification: saves a history row and shows a plain notification.
				// The text gets an "@ time" suffix taken from Location.Ticks.
				if (opcode.equalsIgnoreCase("SafeLocationNotification"))
					{
						String locDateTime="";
						if (extras.get("Location")!=null)
						{
							try {
								JSONObject jsonObject=new JSONObject(extras.get("Location").toString());
								if (jsonObject.has("Ticks"))
								{
									long desiredTicks=Long.parseLong(jsonObject.getString("Ticks").toString());
									Log.d(TAG, "onHandleIntent: "+desiredTicks);
									 // Ticks is read as seconds and multiplied by 1000 for
									 // DateFormat, which expects milliseconds; for example, Ticks
									 // 90 becomes 90000 ms. The pattern uses a 12-hour clock with
									 // an AM/PM marker.
									 locDateTime= (String) DateFormat.format("yyyy-MMM-dd hh:mm:ssaa",desiredTicks*1000);
									Log.d(TAG, "onHandleIntent: " + locDateTime);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}


						NotificationHistory NH = new NotificationHistory();
						// If Location is missing, has no Ticks or fails to parse, locDateTime
						// stays empty and the text simply ends with "@ ".
						NH.setHISTORY_DATA((String) extras.get("gcm.notification.body")+" \n@ "+ locDateTime);
						NH.setHISTORY_NOTIFICATION_TYPE("SafeLocationNotification");
						NH.setHISTORY_TITLE((String) extras.get("gcm.notification.title"));
						NH.setTIME_STAMP(System.currentTimeMillis() / 1000);
						NH.setHISTORY_INCIDENT_CODE("");
						NH.setUserName(sp.getString("UNAME", ""));
						// A failing database insert is swallowed so the notification below is
						// still shown.
						try {
							App.mDBHandler.addHistory(NH);
						} catch (Exception e) {

						}
						notification(this, (String) extras.get("gcm.notification.body")+" \n@ "+ locDateTime, (String) extras.get("gcm.notification.title"));

					} else if (opcode.equalsIgnoreCase("RingDevice")) {


						// RingDevice: the on-screen notification appears only when NotifyOnScreen
						// equals YES, ignoring case; the flash and alarm step below is decided
						// separately from local preferences.
						if(((String)extras.get("NotifyOnScreen")).equalsIgnoreCase("YES")){
							ringMyDeviceNotification(GCMNotificationIntentService.this,(String)extras.get("gcm.notification.body"),(String)extras.get("gcm.notification.title"));
						}

						// Flash or silent-mode alarm runs when either preference is on;
						// App.deviceinuse is set before the task starts.
						if (App.getPref().getBoolean("cameraflash") || App.getPref().getBooleandefTrue("silentmode")) {
							try {
								Log.d("FlashLights", "RingDevice");
								App.deviceinuse = true;
								// RingDevice and ReportOnlyInRange pass the same trailing
								// arguments 300, 30, 2, while IncidentNotification passes 4, 1, 1.
								FlashSilentAsyncTask flashSilentAsyncTask = new FlashSilentAsyncTask
										(
												GCMNotificationIntentService.this, App.getPref().getBoolean("cameraflash"),
												App.getPref().getBooleandefTrue("silentmode"),
												300, 30, 2
										);

								flashSilentAsyncTask.execute();
							} catch (Exception e) {
								// The log prefix uses the instance fields FlashLights and
								// SetAlarm, not payload values.
								Log.d(TAG, SetAlarm + FlashLights + "onHandleIntent: " + e.getMessage().toString());
							}
						}
					} else if (opcode.equalsIgnoreCase("IncidentNotification")) {

						// IncidentNotification: same preference-driven flash and alarm as
						// RingDevice but with the shorter argument set, then the incident
						// notification is built.
						if (App.getPref().getBoolean("cameraflash") || App.getPref().getBooleandefTrue("silentmode")) {
							try {
								Log.d("FlashLights", "IncidentNotification");
								App.deviceinuse = true;
								FlashSilentAsyncTask flashSilentAsyncTask = new FlashSilentAsyncTask
										(
												GCMNotificationIntentService.this, App.getPref().getBoolean("cameraflash"),
												App.getPref().getBooleandefTrue("silentmode"),
												4, 1, 1
										);

								flashSilentAsyncTask.execute();
							} catch (Exception e) {
							}
						}

						// A NotificationType of volunteer, ignoring case, makes
						// NotifyIncidentLocation also check the isWillingToVolunteer preference
						// before showing anything.
						boolean isVOlunteer = false;
						String NotificationType1 = (String) extras.get("NotificationType");
						if (NotificationType1.equalsIgnoreCase("volunteer")) {
							isVOlunteer = true;
						}
							NotifyIncidentLocation(GCMNotificationIntentService.this, (String) extras.get("gcm.notification.title"), (String) extras.get("gcm.notification.body"), (String) extras.get("IncidentCode"), (String) extras.get("NotifyOnScreenQuestion"), (String) extras.get("NotifyOnScreenQuestionYes"), (String) extras.get("NotifyOnScreenQuestionNo"), isVOlunteer);


					} else if (opcode.equalsIgnoreCase("ReportOnlyInRange")) {
						// ReportOnlyInRange: unlike RingDevice, the flash and alarm switches come
						// from the payload strings, not from local preferences.
						String NotifyOnScreen = (String) extras.get("NotifyOnScreen");
						String FlashLights = (String) extras.get("FlashLights");
						String SetAlarm = (String) extras.get("SetAlarm");
						// The task starts when either string is "true" ignoring case;
						// Boolean.parseBoolean is also case-insensitive, so each flag reaches the
						// task as sent.
						if (FlashLights.equalsIgnoreCase("true") || SetAlarm.equalsIgnoreCase("true")) {
							try {
								Log.d("FlashLights", "ReportOnlyInRange");
								App.deviceinuse = true;
								FlashSilentAsyncTask flashSilentAsyncTask = new FlashSilentAsyncTask(
										GCMNotificationIntentService.this,
										Boolean.parseBoolean(FlashLights), Boolean.parseBoolean(SetAlarm), 300, 30, 2);

								flashSilentAsyncTask.execute();
							} catch (Exception e) {
							}
						}
                        if (extras.get("Location")!=null)
                        {
							try {
								JSONObject jsonObject=new JSONObject(extras.get("Location").toString());
								// Latitude, Longitude and Radius are read as strings and parsed;
								// Radius is an integral number of metres compared against the
								// computed distance.
								reportOnlyInRangeLocation(Double.parseDouble(jsonObject.getString("Latitude")),
														  Double.parseDouble(jsonObject.getString("Longitude")),
														  Long.parseLong(jsonObject.getString("Radius")));
							}catch (NullPointerException e)
							{

							} catch (JSONException e) {
								e.printStackTrace();
							}
                        }

					} else if (opcode.equalsIgnoreCase("ReportDeviceLocation")) {
						// ReportDeviceLocation: sends the last stored position with the
						// registration id; nothing is sent when no previous latitude has been
						// stored. prevLongitude is assumed to be stored together with
						// prevLatitude.
						if (App.getPref().getString("prevLatitude") != null &&
								!App.getPref().getString("prevLatitude").equals(""))

						{

							double latitude = Double.parseDouble(App.getPref().getString("prevLatitude"));
							double longitude = Double.parseDouble(App.getPref().getString("prevLongitude"));

							Log.e(" Location Details", latitude + " | " + longitude);
							SharedPreferences sp2 = getSharedPreferences("CreateUser", MODE_PRIVATE);
							String regId = sp2.getString("regId", "");
							ResQWatchService.reportToServer(latitude, longitude, regId);
						}
					}
					else if (opcode.equalsIgnoreCase("ShareSafePlaceLocation")) {

						Log.d(TAG, "onHandleIntent: ================================> ShareSafePlaceLocation");
						Log.d(TAG, "onHandleIntent: "
								+ extras.get("gcm.notification.title")
								+ extras.get("Identifier")
								+ extras.get("Question")
								+ extras.get("NotifyScreenTransitsTo"));
						Log.d(TAG, "onHandleIntent: " + extras.get("gcm.notification.body"));
						Log.d(TAG, "onHandleIntent:NotifyOnScreen "
								+ extras.get("NotifyOnScreen") + "   NotifyOnScreenMsg   "
								+ extras.get("NotifyOnScreenMsg"));
						// ShareSafePlaceLocation: toString is called on each of these seven
						// extras, so the payload must carry all of them.
						installShare(extras.get("gcm.notification.title").toString()
								, extras.get("Question").toString()
								, extras.get("Identifier").toString()
								, extras.get("NotifyScreenTransitsTo").toString()
								, extras.get("gcm.notification.body").toString()
								, extras.get("NotifyOnScreen").toString()
								, extras.get("NotifyOnScreenMsg").toString());
					} else if (opcode.equalsIgnoreCase("LocationInformationDetail")) {
						Log.d(TAG, "onHandleIntent: LocationInformationDetail");

						// LocationInformationDetail: a notification is shown only when
						// NotifyOnScreen is Yes; an image URL selects the downloaded big-picture
						// style, otherwise a plain text notification opens SettingsNewDesign.
						String NotifyOnScreen= (String) extras.get("NotifyOnScreen");
						String Title= (String) extras.get("Title");
						String Icon= (String) extras.get("Icon");
						String NotifyOnScreenImage= (String) extras.get("NotifyOnScreenImage");;
						String OnClickAction= (String) extras.get("OnClickAction");;
						String Body= (String) extras.get("gcm.notification.body");;

						Log.d(TAG, "LocationInformationDetail:Title "+ extras.get("Title"));
						Log.d(TAG, "LocationInformationDetail:Icon "+ extras.get("Icon"));
						Log.d(TAG, "LocationInformationDetail:NotifyOnScreen "+ extras.get("NotifyOnScreen"));
						Log.d(TAG, "LocationInformationDetail:NotifyOnScreenImage "+ extras.get("NotifyOnScreenImage"));
						Log.d(TAG, "LocationInformationDetail:OnClickAction "+ extras.get("OnClickAction"));


						if (NotifyOnScreen.equalsIgnoreCase("Yes")){
							if (!NotifyOnScreenImage.equalsIgnoreCase("")){
                                   new generatePictureStyleNotification(GCMNotificationIntentService.this, Title, Body, NotifyOnScreenImage, OnClickAction).execute();
							}else {
								locationNotification(GCMNotificationIntentService.this,Title,Body,OnClickAction);
							}

						}

					} else if (opcode.equalsIgnoreCase("ReportVisibleResQButtons")) {
						Log.d(TAG, "onHandleIntent: ReportVisibleResQButtons");
						// A LocalBroadcastManager broadcast reaches only receivers registered
						// inside this app process under the action ReportVisibleResQButtons.
						Intent in=new Intent("ReportVisibleResQButtons");
						in.putExtra("ReportVisibleResQButtons",true);
						LocalBroadcastManager.getInstance(this).sendBroadcast(in);
					}else if (opcode.equalsIgnoreCase(Constants.TRACKER_OPCODE)) {
						//"UUID":"FF6D92F9-3E6E-49D4-834E-7653EA84CDA5","Major":"46688","Minor":"59393", "Opcode":"Tracker"



						String UUID= (String) extras.get("UUID");
						// Tracker opcode: the UUID, Major and Minor extras are stored with the
						// location and passed on to the map screen.
						String Major= (String) extras.get("Major");
						String Minor= (String) extras.get("Minor");
						Log.d(TAG, "onHandleIntent: "+UUID+":"+Major+":"+Minor);

						String locDateTime="";
						if (extras.get("Location")!=null)
						{
							try {
								JSONObject jsonObject=new JSONObject(extras.get("Location").toString());
								// The Latitude key gates the whole branch; once it is present,
								// Longitude and Ticks must also be there, otherwise the
								// JSONException is caught and no history row or notification is
								// made.
								if (jsonObject.has("Latitude"))
								{
									double latitude=jsonObject.getDouble("Latitude");
									double longitude=jsonObject.getDouble("Longitude");
									long desiredTicks=Long.parseLong(jsonObject.getString("Ticks").toString());
									Log.d(TAG, "onHandleIntent: "+desiredTicks);
									locDateTime= (String) DateFormat.format("yyyy-MMM-dd hh:mm:ssaa",desiredTicks*1000);
									Log.d(TAG, "onHandleIntent: " + locDateTime);
									Log.d(TAG, "onHandleIntent: " + jsonObject.toString());
									NotificationHistory NH = new NotificationHistory();
									NH.setHISTORY_DATA((String) extras.get("gcm.notification.body")+"\n@"+ locDateTime);
									NH.setHISTORY_NOTIFICATION_TYPE(Constants.TRACKER_OPCODE);
									NH.setHISTORY_TITLE((String) extras.get("gcm.notification.title"));
									NH.setTIME_STAMP(System.currentTimeMillis() / 1000);
									NH.setHISTORY_INCIDENT_CODE("");
									NH.setUserName(sp.getString("UNAME", ""));
									NH.setLATITUDE(latitude);
									NH.setLONGITUDE(longitude);
									NH.setUUID(UUID);
									NH.setMAJOR(Major);
									NH.setMINOR(Minor);

									// The history row is written first, and the same
									// NotificationHistory object then supplies the coordinates and
									// identifiers for the notification's tap intent.
									App.mDBHandler.addHistory(NH);
									trackerNotification(this, (String) extras.get("gcm.notification.body"), (String) extras.get("gcm.notification.title") ,NH);

								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

					}else if(opcode.equalsIgnoreCase(Constants.NEW_VERSION_AVAILABLE))
					{
						Log.d(TAG, "NEW_VERSION_AVAILABLE: ");
						// New version notice: shown only when ImageVer differs from
						// Constants.version, ignoring case, and NotifyOnScreen is anything other
						// than NO.
						String imageVerion=extras.getString("ImageVer");
						String notifyOnScreen=extras.getString("NotifyOnScreen");
						if (!imageVerion.equalsIgnoreCase(Constants.version))
						{
							if (!notifyOnScreen.equalsIgnoreCase("NO"))
							{
								notification(this, (String) extras.get("gcm.notification.body"), (String) extras.get("gcm.notification.title"));
							}
						}
					}

				}

			}
		}
		// Runs for every intent, including empty extras and non-message types, so the wake lock
		// taken when the intent was delivered is always handed back.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}


	/**
	 * Plain text notification whose tap opens SettingsNewDesign, carrying onClickURL when one was
	 * given; url must be non-null.
	 */
	private void locationNotification(Context context,String title, String message,String url) {

		Random rand = new Random();
		// nextInt(8999) yields 0 to 8998, so ids fall in 1000 to 9998 and never hit the fixed
		// incident id 10. Two notifications that draw the same id replace each other.
		int id = rand.nextInt(9999 - 1000) + 1000;
		NotificationManager mNotificationManager = (NotificationManager)
				context.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intent = new Intent(GCMNotificationIntentService.this,SettingsNewDesign.class);
		// An empty url adds no extra, so the opened screen sees no onClickURL at all rather than
		// an empty one.
		if (!url.equalsIgnoreCase(""))
		{
			intent.putExtra("onClickURL",url);
		}

		intent.addFlags(
				Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// The notification's id as request code keeps each notification's onClickURL its own.
		PendingIntent pIntent = PendingIntent.getActivity(GCMNotificationIntentService.this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);


		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(GCMNotificationIntentService.this)
						.setSmallIcon(R.drawable.ic_notification)
						.setContentTitle(title)
                        .setSound(NOTIFICATION_URI)
						.setContentText(message)
						.setContentIntent(pIntent)
						.setDefaults(Notification.DEFAULT_ALL);


		// From Android O onward a notification must name a channel; every builder in this service
		// uses resQ_channel_01.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mBuilder.setChannelId("resQ_channel_01");

		}

		mNotificationManager.notify(id, mBuilder.build());
	}

	/**
	 * Reports the stored last position to the server only when it lies within radius metres of the
	 * given point. When no previous latitude is stored, the whole body, distance check included,
	 * is skipped and nothing is reported.
	 */
	private void reportOnlyInRangeLocation(double latitude, double longitude, long radius) {
		Log.d(TAG, "reportOnlyInRangeLocation: latitude " + " "+latitude + "  longitude " + " " +longitude+" radius "+ radius);
		double prev_latitude=0.0,prev_longitude=0.0;
		if (App.getPref().getString("prevLatitude") != null &&
				!App.getPref().getString("prevLatitude").equals(""))

		{
			prev_latitude = Double.parseDouble(App.getPref().getString("prevLatitude"));
			prev_longitude =Double.parseDouble( App.getPref().getString("prevLongitude"));
			Log.e(" Location Details", prev_latitude + " | " + prev_longitude);


		Location locationA = new Location("locationA");
		locationA.setLatitude(latitude);
		locationA.setLongitude(longitude);
		Location locationB = new Location("locationB");
		locationB.setLatitude(prev_latitude);
		locationB.setLongitude(prev_longitude);
		// Location.distanceTo returns metres; for example, with radius 500 a distance of 320
		// triggers the report and 600 does not.
		double distance = locationA.distanceTo(locationB);
        Log.d(TAG, "reportOnlyInRangeLocation: distance"+distance);
		if (distance <= radius)
		{
			Log.d("GCM", "reportOnlyInRangeLocation:distance is less than radius ");
			SharedPreferences sp2=getSharedPreferences("CreateUser",MODE_PRIVATE);
			String regId=sp2.getString("regId","");
			// The position sent is the device's stored one, not the centre point received in the
			// payload.
			ResQWatchService.reportToServer(prev_latitude,prev_longitude,regId);
		}


		}

	}

	@SuppressLint("LongLogTag")
	private void sendNotification(String msg) {

		// The message needs at least three colon-separated parts, and parts past the third are
		// dropped: "42:Fire:Help needed" gives id 42, title Fire, body Help needed, while
		// "42:Fire:Help: now" gives body "Help".
		String ic[] = msg.split(":");
		String id = ic[0].toString();
		String title = ic[1].toString();
		String body = ic[2].toString();
		// commit writes synchronously, so getDefaults on the next line already sees the new
		// INCIDENTCODE.
		setDefaults("INCIDENTCODE", id, this);
		String mid=getDefaults("INCIDENTCODE",this);
		Log.d(TAG, "Preparing to send notification...: " + msg + "  INCIDENTCODE  " + mid);
		mNotificationManager = (NotificationManager)
				this.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intent = new Intent(this, DashBoard.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		intent.putExtra("IncidentCode", getDefaults("INCIDENTCODE",this));
		intent.putExtra("willHelp", "yes");
		Random rand = new Random();
		int id2 = rand.nextInt(9999 - 1000) + 1000;
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// setFlags replaces the whole flag set, so after this line only FLAG_ACTIVITY_NEW_TASK
		// remains on the intent.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Intent intent1 = new Intent();


		// Both PendingIntents use request code 0, and the DashBoard intent and the empty intent
		// stay distinct PendingIntents; FLAG_UPDATE_CURRENT lets a later call replace the
		// IncidentCode extra.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent pIntent2 = PendingIntent.getActivity(this, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(title)
				.setSound(NOTIFICATION_URI)
				.setContentText(body)
				.addAction(R.drawable.tick, "I'm In", contentIntent)
				.addAction(android.R.drawable.ic_delete, "Can't Help", pIntent2)
				.setAutoCancel(true);
		mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(body))
				.setContentIntent(contentIntent);
		mNotificationManager.notify(id2, mBuilder.build());

		Log.d(TAG, "Notification sent successfully.");
	}

	/**
	 * Generic auto-cancelling text notification with a big-text style, used for safe-location and
	 * new-version messages.
	 */
	private void notification(Context context, String message, String title) {

		NotificationManager mNotificationManager = (NotificationManager)
				context.getSystemService(Context.NOTIFICATION_SERVICE);
		Random ran = new Random();
		int id = ran.nextInt(9999 - 1000) + 1000;
		// The content intent wraps an empty Intent with request code 0, so every notification from
		// here shares one PendingIntent.
		Intent intent = new Intent();
		Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
				R.mipmap.ic_launcher);
		// The log shows AppConfig.NOTIFICATION_URI, while the sound actually set is the field
		// chosen in onCreate.
		Log.d("notification", "notification: " + AppConfig.NOTIFICATION_URI);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
				.setLargeIcon(icon)
				.setSound(NOTIFICATION_URI)
				.setSmallIcon(R.drawable.ic_notification)
				.setColor(context.getResources().getColor(R.color.colorAccent))
				.setContentTitle(title)
				.setContentText(message)
				.setAutoCancel(true);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message)).setContentIntent(contentIntent);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mBuilder.setChannelId("resQ_channel_01");
		}

		mNotificationManager.notify(id, mBuilder.build());
	}

	/**
	 * Shows the incident alert with optional Yes/No buttons and writes a history row, but for
	 * volunteer-level alerts both happen only when the user has opted in via isWillingToVolunteer.
	 */
	private void NotifyIncidentLocation(Context context, String title, String message, final String incidentCode, String Question, String YesText, String NoText, boolean isVolunteerLevel) {
		SharedPreferences sp = getSharedPreferences("CreateUser", Context.MODE_PRIVATE);
		Log.d(TAG, "getNotify: ");
		int idd;

		NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		Random rand = new Random();
		int id = rand.nextInt(9999 - 1000) + 1000;
		Intent intent2 = new Intent(this, DashBoard.class);
		intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent2.putExtra("IncidentCode", incidentCode);
		intent2.putExtra("willHelp", "yes");

		// "No" clears notification 10, as ResQWatchService's incident notification does.
		Intent intent1 = new Intent(this, com.sellario.resQ.NotificationIntent.class);

		// Both PendingIntents use request code 0. They stay separate because intent2 names
		// DashBoard and intent1 NotificationIntent. A later incident's extras replace the
		// IncidentCode behind this button.
		PendingIntent contentIntent2 = PendingIntent.getActivity(this, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent pIntent2 = PendingIntent.getActivity(this, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
		Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
				R.mipmap.ic_launcher);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
				.setLargeIcon(icon)
				.setSound(NOTIFICATION_URI)
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(title)
				.setContentText(message);
		// The action buttons appear only when Question is yes, ignoring case; tapping the body
		// still opens DashBoard with the incident code either way.
		if (Question.equalsIgnoreCase("yes")) {
			mBuilder.addAction(R.drawable.checked, YesText, contentIntent2);
			mBuilder.addAction(R.drawable.ic_cancel, NoText, pIntent2);
		}
		mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message)).setContentIntent(contentIntent2);


		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mBuilder.setChannelId("resQ_channel_01");
		}

		NotificationHistory NH = new NotificationHistory();
		NH.setHISTORY_DATA(message);
		NH.setHISTORY_NOTIFICATION_TYPE("IncidentNotification");
		NH.setHISTORY_TITLE(title);
		NH.setTIME_STAMP(System.currentTimeMillis() / 1000);
		NH.setHISTORY_INCIDENT_CODE(incidentCode);
		NH.setUserName(sp.getString("UNAME", ""));

		// Non-volunteer alerts are always recorded and shown. Whichever result
		// checkNotification_IncidentID returns, the history row is added.
		if (!isVolunteerLevel)
		{
			if (App.mDBHandler.checkNotification_IncidentID(incidentCode)) {
				App.mDBHandler.addHistory(NH);
			} else {
				App.mDBHandler.addHistory(NH);
			}
			// The fixed id 10 means a new incident alert replaces the one already shown instead of
			// stacking.
			idd = 10;
			mNotificationManager.notify(idd, mBuilder.build());

			Log.d(TAG, "Notification sent successfully.");
		}else if (App.getPref().getBoolean("isWillingToVolunteer"))
		{
			Log.d(TAG, "Notification sent successfully.");
			if (App.mDBHandler.checkNotification_IncidentID(incidentCode)) {
				App.mDBHandler.addHistory(NH);
			} else {
				App.mDBHandler.addHistory(NH);
			}
			idd = 10;
			mNotificationManager.notify(idd, mBuilder.build());
		}else {
			Log.d(TAG, "User has blocked notification.");
		}
	}

	/**
	 * Writes a string into the CreateUser preferences of the application context; commit blocks
	 * until the write is stored.
	 */
	public void setDefaults(String key, String value, Context context) {

		SharedPreferences sharedPref =
				App.getAppContext().getSharedPreferences(
						"CreateUser", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(key, value);
		editor.commit();

	}

	/**
	 * Reads from the same CreateUser preferences; returns null when the key has never been set.
	 */
	public String getDefaults(String key, Context context) {

		SharedPreferences prefs =
				App.getAppContext().getSharedPreferences(
						"CreateUser", Context.MODE_PRIVATE);
		return prefs.getString(key, null);

	}


	/**
	 * Install/Ignore notification: Install opens SettingsNewDesign with the identifier and target
	 * screen, and Ignore opens SplashScreen. Both carry the notification id.
	 */
	private void installShare(String title, String Question, String Identifier, String NotifyScreentransitsto, String body, String NotifyScreen, String NotifyScreenMsg) {
		int id2;
		mNotificationManager = (NotificationManager)
				this.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intent = new Intent(this, SettingsNewDesign.class);

		intent.putExtra("Identifier", Identifier);
		intent.putExtra("install", "yes");
		intent.putExtra("notifyScreenTransitsTo", NotifyScreentransitsto);
		Random rand = new Random();
		id2 = rand.nextInt(9999 - 1000) + 1000;
		// Passing the random id as notificationId lets whichever screen opens identify this
		// notification.
		intent.putExtra("notificationId", id2);

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);


		Intent intent1 = new Intent(this, SplashScreen.class);
		intent1.putExtra("ignore", "NO");
		intent1.putExtra("notificationId", id2);


		// Both PendingIntents share request code id2 but name different activities, so they remain
		// separate. The id also keeps them apart from other install notifications.
		PendingIntent contentIntent2 = PendingIntent.getActivity(this, id2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent pIntent2 = PendingIntent.getActivity(this, id2, intent1, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(this)
						.setSmallIcon(R.drawable.ic_notification)
						.setContentTitle(title)
						.setContentText(NotifyScreenMsg + "\n" + body)
						.setSound(NOTIFICATION_URI)
						.addAction(R.drawable.tick, "Install", contentIntent2)
						.addAction(android.R.drawable.ic_delete, "Ignore", pIntent2)
						.setAutoCancel(true);
		mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(NotifyScreenMsg + "\n" + body)).setContentIntent(contentIntent2);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mBuilder.setChannelId("resQ_channel_01");
		}

		mNotificationManager.notify(id2, mBuilder.build());

		Log.d(TAG, "Notification sent successfully.");
	}

	/**
	 * Non-static inner AsyncTask: it uses the enclosing service as Context and reads its
	 * NOTIFICATION_URI, so it holds the service instance until it finishes.
	 */
	public class generatePictureStyleNotification extends AsyncTask<String, Void, Bitmap> {

		private Context mContext;
		private String title, message, imageUrl,onClickURL;

		public generatePictureStyleNotification(Context context, String title, String message, String imageUrl,String onClickURL) {
			super();
			this.mContext = context;
			this.title = title;
			this.message = message;
			this.imageUrl = imageUrl;
			this.onClickURL=onClickURL;
		}

		/**
		 * Downloads and decodes the image at imageUrl; the execute params are ignored. Returns
		 * null on a malformed URL or I/O error, and decodeStream can also yield null for
		 * undecodable data.
		 */
		@Override
		protected Bitmap doInBackground(String... params) {

			InputStream in;
			try {
				URL url = new URL(this.imageUrl);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setDoInput(true);
				connection.connect();
				in = connection.getInputStream();
				Bitmap myBitmap = BitmapFactory.decodeStream(in);
				in.close();
				connection.disconnect();
				return myBitmap;

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Runs after the download and always posts the notification, even when result is null.
		 * Only the big-picture summary carries the message, as no content text is set.
		 */
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);

			Random rand = new Random();
			int id;
		 id = rand.nextInt(9999 - 1000) + 1000;
			NotificationManager mNotificationManager = (NotificationManager)
					mContext.getSystemService(Context.NOTIFICATION_SERVICE);


			Intent intent = new Intent(GCMNotificationIntentService.this,SettingsNewDesign.class);
			// onClickURL is added even when empty, unlike locationNotification, which omits it.
			intent.putExtra("onClickURL",onClickURL);
			intent.addFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP);

			PendingIntent pIntent = PendingIntent.getActivity(GCMNotificationIntentService.this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);


			NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(GCMNotificationIntentService.this)
							.setSmallIcon(R.drawable.ic_notification)
							.setContentTitle(title)
							.setSound(NOTIFICATION_URI)
							.setContentIntent(pIntent);

			NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
			style.bigPicture(result);
			style.setBigContentTitle(title);
			style.setSummaryText(message);
			mBuilder.setStyle(style);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				mBuilder.setChannelId("resQ_channel_01");
			}

			mNotificationManager.notify(id, mBuilder.build());
		}
	}

	/**
	 * Ring-my-device notification with no tap action and no auto-cancel, so it stays until the
	 * user dismisses it.
	 */
	private void ringMyDeviceNotification(Context context, String message, String title) {
		Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
				R.mipmap.ic_launcher);
		Random ran = new Random();
		int id = ran.nextInt(9999 - 1000) + 1000;

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.icon_magnifier)
				.setSound(NOTIFICATION_URI)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
				.setLargeIcon(icon)
				.setContentTitle(title)
				.setContentText(message);
		NotificationManager notificationManager =
				(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Intent intent=new Intent(this, NotificationDismissedReceiver.class);
		// Dismissing the notification broadcasts to NotificationDismissedReceiver. Request code 0
		// with no flags makes repeated calls reuse one existing PendingIntent.
		PendingIntent pendingIntent=PendingIntent.getBroadcast(getApplicationContext(),0,intent,0);
		mBuilder.setDeleteIntent(pendingIntent);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mBuilder.setChannelId("resQ_channel_01");
		}

		notificationManager.notify(id, mBuilder.build());
	}


	/**
	 * Tracker notification whose tap opens TrackerMapActivity at the reported coordinates; NH must
	 * already hold latitude, longitude and the identifiers.
	 */
	private void trackerNotification(Context context, String message, String title,NotificationHistory NH) {

		NotificationManager mNotificationManager = (NotificationManager)
				context.getSystemService(Context.NOTIFICATION_SERVICE);
		Random ran = new Random();
		int id = ran.nextInt(9999 - 1000) + 1000;
		Intent intent = new Intent(context,TrackerMapActivity.class);
		intent.putExtra("CurrentLocation",true);
		intent.putExtra("Latitude",NH.getLATITUDE());
		intent.putExtra("Longitude",NH.getLONGITUDE());
		// The three identifiers are joined with colons into one UUID extra, for example
		// "u:46688:59393".
		intent.putExtra("UUID",NH.getUUID()+":"+NH.getMAJOR()+":"+NH.getMINOR());
		Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
				R.mipmap.ic_launcher);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
				.setLargeIcon(icon)
				.setSound(NOTIFICATION_URI)
				.setSmallIcon(R.drawable.ic_tracker)
				.setColor(context.getResources().getColor(R.color.colorAccent))
				.setContentTitle(title)
				.setContentText(message)
				.setAutoCancel(true);
		// Using the notification id as request code keeps each tracker notification's coordinates
		// from overwriting another's extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message)).setContentIntent(contentIntent);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mBuilder.setChannelId("resQ_channel_01");
		}

		mNotificationManager.notify(id, mBuilder.build());
	}

	/**
	 * Scans running services for a matching class name. Since Android O getRunningServices returns
	 * only the caller's own services, which still covers this app's watch service.
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Treats setup as done when CreateUser holds a non-empty IsSETUP string; the stored value
	 * itself is not checked.
	 */
	private boolean getLoginStatus(Context context) {
		SharedPreferences prefs =
				context.getSharedPreferences(
						"CreateUser", Context.MODE_PRIVATE);
		if (prefs.getString("IsSETUP", "").isEmpty()) {
			Log.i("PowerConnectionReceiver", "Calling Create User.");
			return false;
		}
		Log.i("PowerConnectionReceiver", "Calling DashBoard User.");
		return true;
	}


}
