/*
 * Schedules background polling for class and survey reminders and turns the results into system
 * notifications. start reads optional developer intervals, then replaces any queued periodic
 * PollWorker with a new one that needs a network connection; stop cancels it. Each PollWorker run
 * fires two asynchronous requests. The class response re-arms exact alarms three minutes before
 * each upcoming class. The survey response posts notifications while the app is in the background
 * and records each in a persisted history. Alarms and notification clicks are addressed to
 * NotificationReceiver, and NotificationJobIntentService handles intents with those actions,
 * showing the class notification or forwarding a click and sending a tracking event.
 */
package com.ef.evc2015.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ef.evc.classroom.tracking.EtownTrackingHelper;
import com.ef.evc.classroom.tracking.EtownTrackingService;
import com.ef.evc2015.AppLifeCycleMonitor;
import com.ef.evc2015.R;
import com.ef.evc2015.blurb.BlurbEnum;
import com.ef.evc2015.dev.DevSettingsFragment;
import com.ef.evc2015.mybooking.MyBookingActivity;
import com.ef.evc2015.notification.web.PLClassNotificationInfo;
import com.ef.evc2015.notification.web.SurveyNotificationInfo;
import com.ef.evc2015.retrofit.RetrofitManager;
import com.ef.evc2015.retrofit.model.BootstrapResponse;
import com.ef.evc2015.survey.ui.GLSurveyActivity;
import com.ef.evc2015.survey.ui.SurveyActivity;
import com.ef.evc2015.user.User;
import com.ef.evc2015.utils.Logger;
import com.ef.evc2015.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Url;

public class NotificationWorker {

	private static final String WORK_TAG_NOTIFICATION = "EvcNotificaiton";
	private static final String WORK_TAG_PL_NOTIFICATION = "PLNotificaiton";

	/**
	 * Fixed notification ids, so a newer notification of the same kind replaces the one already
	 * shown.
	 */
	private static final int NOTIFICATION_ID_PL_CLASS = 8000;
	private static final int NOTIFICATION_ID_PL_SURVEY = 8001;
	private static final int NOTIFICATION_ID_GL_SURVEY = 8002;

	private static final String NOTIFICATION_CHANNEL_ID = "com.ef.evc2015";

	private static final String ACTION_POLL = "com.ef.evc2015.notification.poll";
	private static final String ACTION_SHOW_PL = "com.ef.evc2015.notification.showPL";
	private static final String ACTION_NOTIFICATION_CLICK = "com.ef.evc2015.notification.click";

	private static final String EXTRA_classId = "classId";
	private static final String EXTRA_reminderType = "reminderType";
	private static final String EXTRA_attachedPendingIntent = "attachedPendingIntent";

	/**
	 * Three minutes in milliseconds (180000), the lead time of a class reminder alarm.
	 */
	private static final long TIME_BEFORE_CLASS = 3 * 60 * 1000;

	private static final String KEY_PL20 = "PL20";
	private static final String KEY_reminderType_plClass = "PLClass";
	private static final String KEY_reminderType_survey = "Survey";

	/**
	 * Static, so overrides made in start last for the process; a later preference value of 0 does
	 * not bring back the 30-minute or one-day default.
	 */
	private static long checkIntervalMillis = TimeUnit.MINUTES.toMillis(30);
	private static long repeatDelayMillis = TimeUnit.DAYS.toMillis(1);

	private static NotificationWorker instance;

	private static final String TAG = "NotificationWorker";

	/**
	 * Lazily created under the class lock, so concurrent callers share one instance.
	 */
	public static synchronized NotificationWorker getInstance() {
		if (instance == null) {
			instance = new NotificationWorker();
		}
		return instance;
	}

	public void start(Context context) {

		Logger.i(TAG, "NotificationWorker start");

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// Both developer settings are minute counts stored as strings with "0" as default and must
		// parse as longs; only positive values override, e.g. "15" gives 15 * 60 * 1000 = 900000
		// ms.
		long intervalInMinute = Long
				.parseLong(prefs.getString(DevSettingsFragment.Companion
						.getPREF_KEY_NOTIFICATION_CHECK_INTERVAL(), "0"));

		if (intervalInMinute > 0) {
			checkIntervalMillis = intervalInMinute * 60 * 1000;
		}

		long repeatDelayInMinute = Long
				.parseLong(prefs.getString(DevSettingsFragment.Companion
						.getPREF_KEY_NOTIFICATION_REPEAT_DELAY(), "0"));

		if (repeatDelayInMinute > 0) {
			repeatDelayMillis = repeatDelayInMinute * 60 * 1000;
		}

		// PollWorker runs only while a network connection is up; WorkManager raises periodic
		// intervals below its 15-minute minimum.
		Constraints constraints = new Constraints.Builder()
				.setRequiredNetworkType(NetworkType.CONNECTED)
				.build();

		PeriodicWorkRequest.Builder pollWorkRequestBuilder = new PeriodicWorkRequest.Builder(
				PollWorker.class
				, checkIntervalMillis
				, TimeUnit.MILLISECONDS)
				.setConstraints(constraints)
				.addTag(WORK_TAG_NOTIFICATION);

		// Cancelling by tag first means repeated start calls leave only one periodic request
		// queued.
		WorkManager.getInstance().cancelAllWorkByTag(WORK_TAG_NOTIFICATION);

		WorkManager.getInstance().enqueue(pollWorkRequestBuilder.build());
	}

	public void stop() {
		Logger.i(TAG, "NotificationWorker stop");
		WorkManager.getInstance().cancelAllWorkByTag(WORK_TAG_NOTIFICATION);
	}

	/**
	 * Used by both notification paths; on Android O and later a post needs its channel, so the
	 * channel is registered on every call, and repeating it with the same id does not add a second
	 * channel.
	 */
	public static NotificationManager getNotificationManager(Context context) {

		NotificationManager nm =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			Logger.i(TAG, "createNotificationChannel");

			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
					NOTIFICATION_CHANNEL_ID,
					NotificationManager.IMPORTANCE_DEFAULT);
			channel.setDescription(NOTIFICATION_CHANNEL_ID);

			nm.createNotificationChannel(channel);
		}

		return nm;
	}

	/**
	 * Both calls take full URLs from the user's bootstrap settings, with the user's authentication
	 * headers as the header map.
	 */
	public interface NotificationAPI {

		@GET
		Call<PLClassNotificationInfo> getPLClassNotification(@Url String url,
				@HeaderMap Map<String, String> authHeader);

		@GET
		Call<SurveyNotificationInfo> getSurveyNotification(@Url String url,
				@HeaderMap Map<String, String> authHeader);
	}

	public static class PollWorker extends Worker {

		private NotificationAPI notificationApi;
		private BootstrapResponse.EtownApi etownApi;
		private SurveyNotificationHistory surveyHistory = new SurveyNotificationHistory(10);

		/**
		 * Static, so a later run on a new worker instance can cancel the alarms set by the
		 * previous run.
		 */
		private static ArrayList<PendingIntent> pendingIntents = new ArrayList<>();

		public PollWorker(@NonNull Context context, @NonNull WorkerParameters params) {
			super(context, params);
		}

		@NonNull
		@Override
		public Result doWork() {

			// Built on every run from the current user's domain and bootstrap settings.
			notificationApi = RetrofitManager.build(User.getCurrentUser().getEtownDomain())
					.create(NotificationAPI.class);
			etownApi = User.getCurrentUser().bootstrapResponse.etownApi;

			// History must be loaded before the survey callback reads and rewrites it.
			surveyHistory.deserialize(getApplicationContext());

			getNotificationInfo();

			// Returns success once both requests are queued; their results arrive later in the
			// callbacks, so the worker result never reflects them.
			return Result.success();
		}

		public void getNotificationInfo() {

			Logger.i(TAG, "PollWorker, getNotificationInfo");

			notificationApi.getPLClassNotification(etownApi.getPLClassesNotificationUrl,
					User.getCurrentUser().getAuthenticationHeader())
					.enqueue(new Callback<PLClassNotificationInfo>() {
						@Override
						public void onResponse(Call<PLClassNotificationInfo> call,
								Response<PLClassNotificationInfo> response) {
							if (!response.isSuccessful()) {
								Logger.i(TAG,
										"getPLClassNotification failed, error=" + response.code()
												+ "/"
												+ response.errorBody());
								return;
							}

							Logger.i(TAG, "getPLClassNotification succeed");
							PLClassNotificationInfo info = response.body();

							// A null body, a non-success code or a null list leaves the earlier
							// alarms in place.
							if (info != null && info.errorCode == PLClassNotificationInfo.ERRCODE_SUCCESS && info.list != null) {

								AlarmManager am = (AlarmManager) getApplicationContext()
										.getSystemService(Context.ALARM_SERVICE);

								// Each successful poll cancels every alarm from the last one and
								// re-arms from the fresh list, so a class missing from the new
								// list loses its reminder.
								for (int i = 0; i < pendingIntents.size(); i++) {
									am.cancel(pendingIntents.get(i));
								}
								pendingIntents.clear();

								for (int i = 0; i < info.list.size(); i++) {

									PLClassNotificationInfo.PLClassInfo classInfo = info.list
											.get(i);

									Date classTime = Utils.parseDate(classInfo.classStartTime);
									if (classTime == null) {
										continue;
									}
									long startTimeMillis = classTime.getTime();
									// A class starting at 10:00 gets an alarm at 9:57; if 9:57 has
									// already passed, no alarm is set for it.
									long triggerTimeMillis = startTimeMillis - TIME_BEFORE_CLASS;

									Logger.i(TAG, "pl class info:" + classTime.toString());

									if (triggerTimeMillis > System.currentTimeMillis()) {

										Intent showPlClassIntent = new Intent(
												getApplicationContext(),
												NotificationReceiver.class);
										// Appending the class id keeps each class's PendingIntent
										// distinct although all share request code 0, and
										// FLAG_UPDATE_CURRENT lets a later poll reuse the same
										// one; the prefix still matches the startsWith check in
										// NotificationJobIntentService.
										showPlClassIntent.setAction(ACTION_SHOW_PL
												+ classInfo.classId);
										showPlClassIntent.putExtra(EXTRA_classId, classInfo.classId);

										PendingIntent pi = PendingIntent.getBroadcast(
												getApplicationContext(),
												0, showPlClassIntent,
												PendingIntent.FLAG_UPDATE_CURRENT);

										pendingIntents.add(pi);

										// The idle-allowing variant on Android M and later lets
										// the alarm fire while the device is in Doze.
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
											am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
													triggerTimeMillis, pi);
										} else {
											am.setExact(AlarmManager.RTC_WAKEUP, triggerTimeMillis,
													pi);
										}
									}
								}
							}
						}

						@Override
						public void onFailure(Call<PLClassNotificationInfo> call,
								Throwable t) {
							Logger.i(TAG, "getPLClassNotification failed", t);
							t.printStackTrace();
						}
					});

			notificationApi.getSurveyNotification(etownApi.getSurveyClassesNotificationUrl,
					User.getCurrentUser().getAuthenticationHeader())
					.enqueue(new Callback<SurveyNotificationInfo>() {

						@Override
						public void onResponse(Call<SurveyNotificationInfo> call,
								Response<SurveyNotificationInfo> response) {
							if (!response.isSuccessful()) {
								Logger.i(TAG,
										"getSurveyClassesNotification failed, error:" + response
												.code() + "/"
												+ response.errorBody());
								return;
							}

							Logger.i(TAG, "getSurveyClassesNotification succeed");
							SurveyNotificationInfo info = response.body();

							// Nothing is posted or saved unless the body reports success and has
							// at least one entry.
							if (info != null && info.errorCode == SurveyNotificationInfo.ERRCODE_SUCCESS && info.list.size() > 0) {
								for (int i = 0; i < info.list.size(); i++) {
									SurveyNotificationInfo.SurveyInfo surveyInfo = info.list.get(i);
									Logger.i(TAG, "survey info:" + surveyInfo);

									// Checked for each survey, so surveys are posted only while
									// the app is in the background; a skipped survey is not
									// recorded and a later poll can post it.
									if (!AppLifeCycleMonitor.getInstance().isInBackground()) {
										Logger.i(TAG, "Foreground skip");
										continue;
									}

									// A still-valid history record for the class suppresses a
									// repeat notification.
									if (surveyHistory.hasValidRecord(surveyInfo.classId)) {
										Logger.i(TAG, "History skip");
										continue;
									}

									Class targetActivity = null;

									// Names outside both groups have no target screen and are
									// skipped without a record.
									String cateName = surveyInfo.surveyName;
									if (TextUtils.equals(cateName, "ClassSurvey")
											|| TextUtils.equals(cateName, "PLAbortSurvey")
											|| TextUtils.equals(cateName, "TechSurvey")) {
										targetActivity = SurveyActivity.class;
									} else if (TextUtils.equals(cateName, "GLClassSurvey")
											|| TextUtils.equals(cateName, "GLBounceSurvey")
											|| TextUtils.equals(cateName, "GLAbortSurvey")) {
										targetActivity = GLSurveyActivity.class;
									}

									if (targetActivity == null) {
										continue;
									}

									Intent surveyIntent = new Intent(getApplicationContext(),
											targetActivity);

									surveyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									surveyIntent.putExtra("CATEGORY_NAME",
											surveyInfo.surveyName);

									surveyIntent.putExtra("SURVEY_TEACHER_NAME",
											surveyInfo.teacherName);
									surveyIntent.putExtra("SURVEY_TEACHER_ID",
											Integer.valueOf(surveyInfo.teacherId));
									surveyIntent.putExtra("SURVEY_CLASS_ID",
											Integer.valueOf(surveyInfo.classId));

									surveyIntent.putExtra("SURVEY_MEMBER_ID",
											User.getCurrentUser().getMemberId());

									// The task stack adds the target's parent activities, so Back
									// leads into the app.
									TaskStackBuilder builder = TaskStackBuilder
											.create(getApplicationContext());
									builder.addParentStack(targetActivity);
									builder.addNextIntent(surveyIntent);
									final PendingIntent pi = builder
											.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

									// The notification opens a broadcast that carries the survey
									// PendingIntent, so the click can be tracked before the survey
									// screen is sent; using the class id as request code keeps
									// each class's click intent separate.
									Intent clickIntent = new Intent(getApplicationContext(),
											NotificationReceiver.class);
									clickIntent.setAction(ACTION_NOTIFICATION_CLICK);
									clickIntent.putExtra(EXTRA_classId, surveyInfo.classId);
									clickIntent.putExtra(EXTRA_reminderType,
											KEY_reminderType_survey);
									clickIntent.putExtra(EXTRA_attachedPendingIntent, pi);

									final PendingIntent clickPendingIntent = PendingIntent
											.getBroadcast(
													getApplicationContext(),
													surveyInfo.classId, clickIntent,
													PendingIntent.FLAG_UPDATE_CURRENT);

									String content = Utils
											.getBlurbString(BlurbEnum.NOTIFICATION_SURVEY_PENDING_MSG);
									NotificationInfo record = new NotificationInfo(
											surveyInfo.classId, null);

									// For PL20 classes the first notification, with no history key
									// yet, uses message 1 and stays valid for repeatDelayMillis
									// (one day by default); a later one uses message 2 and its
									// record gets no validity set. Other class types keep the
									// generic message.
									if (surveyInfo.classType.equals(KEY_PL20)) {
										if (!surveyHistory.containsKey(surveyInfo.classId)) {
											content = Utils.getBlurbString(
													BlurbEnum.NOTIFICATION_SURVEY_PENDING_MSG_1);

											record.setValidUntil(
													System.currentTimeMillis() +
															repeatDelayMillis);
										} else {
											content = Utils.getBlurbString(
													BlurbEnum.NOTIFICATION_SURVEY_PENDING_MSG_2);
										}
									}

									// One id per survey screen, so if a poll posts two GL surveys
									// only the last notification stays visible.
									int notificationId = targetActivity == SurveyActivity.class
											? NOTIFICATION_ID_PL_SURVEY : NOTIFICATION_ID_GL_SURVEY;

									NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
											getApplicationContext(),
											NOTIFICATION_CHANNEL_ID)
											.setPriority(NotificationCompat.PRIORITY_HIGH)
											.setDefaults(Notification.DEFAULT_ALL)
											.setSmallIcon(R.drawable.ic_notification)
											.setAutoCancel(true).setContentTitle(
													Utils.getBlurbString(
															BlurbEnum.NOTIFICATION_SURVEY_PENDING_TITLE))
											.setContentText(content);

									notificationBuilder.setContentIntent(clickPendingIntent);
									NotificationManager manager =
											getNotificationManager(getApplicationContext());

									manager.notify(notificationId, notificationBuilder.build());

									// Recorded after posting; the whole history is written back
									// once after the loop.
									surveyHistory.add(surveyInfo.classId, record);
								}

								surveyHistory.serialize(getApplicationContext());
							}
						}

						@Override
						public void onFailure(Call<SurveyNotificationInfo> call,
								Throwable t) {
							Logger.i(TAG, "getSurveyClassesNotification failed", t);
							t.printStackTrace();
						}
					});
		}
	}

	public static class NotificationJobIntentService extends JobIntentService {

		@Override
		protected void onHandleWork(@NonNull Intent intent) {

			// Matches every per-class alarm action, each of which begins with ACTION_SHOW_PL.
			if (intent.getAction().startsWith(ACTION_SHOW_PL)) {

				Logger.i(TAG, "show pl notification action");

				// The class reminder is dropped when the app is in the foreground.
				if (AppLifeCycleMonitor.getInstance().isInBackground()) {

					Logger.i(TAG, "show pl notification, isInBackground");

					Intent nextIntent = new Intent(getApplicationContext(),
							MyBookingActivity.class);

					nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_NEW_TASK);
					nextIntent.putExtra("showPL", true);
					final PendingIntent myBookingPendingIntent = PendingIntent.getActivity(
							getApplicationContext(),
							0, nextIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);

					Intent clickIntent = new Intent(getApplicationContext(),
							NotificationReceiver.class);
					clickIntent.setAction(ACTION_NOTIFICATION_CLICK);
					// A missing class id is passed on as 0.
					clickIntent.putExtra(EXTRA_classId, intent.getIntExtra(EXTRA_classId, 0));
					clickIntent.putExtra(EXTRA_reminderType, KEY_reminderType_plClass);
					clickIntent.putExtra(EXTRA_attachedPendingIntent, myBookingPendingIntent);

					// A fixed request code with FLAG_UPDATE_CURRENT means a later class reminder
					// overwrites the extras of an earlier one still shown.
					final PendingIntent clickPendingIntent = PendingIntent.getBroadcast(
							getApplicationContext(),
							NOTIFICATION_ID_PL_CLASS, clickIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);

					NotificationCompat.Builder builder = new NotificationCompat.Builder(
							getApplicationContext(),
							NOTIFICATION_CHANNEL_ID)
							.setPriority(NotificationCompat.PRIORITY_HIGH)
							.setDefaults(Notification.DEFAULT_ALL)
							.setSmallIcon(R.drawable.ic_notification)
							.setAutoCancel(true).setContentTitle(
									Utils.getBlurbString(
											BlurbEnum.NOTIFICATION_PL_CLASS_START_TITLE))
							.setContentText(Utils.getBlurbString(
									BlurbEnum.NOTIFICATION_PL_ClASS_START_MSG));

					builder.setContentIntent(clickPendingIntent);

					NotificationManager manager = NotificationWorker
							.getNotificationManager(getApplicationContext());

					manager.notify(NOTIFICATION_ID_PL_CLASS, builder.build());
				}
			} else if (ACTION_NOTIFICATION_CLICK.equals(intent.getAction())) {

				Logger.i(TAG, "On click notification");

				// Sends the wrapped screen intent first, then records the click with its class id
				// and reminder type; a cancelled PendingIntent only prints its stack trace and
				// tracking still runs.
				PendingIntent pi = intent.getParcelableExtra(EXTRA_attachedPendingIntent);

				if (pi != null) {
					try {
						pi.send();
					} catch (PendingIntent.CanceledException e) {
						e.printStackTrace();
					}
				}

				Map<String, String> classIdData = EtownTrackingHelper.generateDataMap(
						"ci",
						Integer.toString(intent.getIntExtra(EXTRA_classId, 0)));
				Map<String, String> reminderTypeData = EtownTrackingHelper.generateDataMap(
						"reminderType",
						intent.getStringExtra(EXTRA_reminderType));

				Map<String, String> behaviorMap = EtownTrackingHelper.generateBehaviorData(
						EtownTrackingHelper.Behavior.NotificationClick, classIdData, reminderTypeData);

				EtownTrackingService.getInstance().doBehaviorTrackingAsync(behaviorMap);
			}
		}
	}
}
