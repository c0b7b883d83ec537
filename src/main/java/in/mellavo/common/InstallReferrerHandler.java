/*
 * Reads the Play install referrer, parses its UTM query parameters and reports them to Analytics
 * and TrackingManager. connectReferrerClient stores the context in a static field and returns
 * early if the "install_referrer" preference flag is already set. Otherwise it opens an
 * InstallReferrerClient connection, and the setup callback hands the fetched details to
 * processReferrerDetails. That method sets up ServerCall, GameState and TrackingManager with the
 * stored context and labels the event "install" or "react". It then schedules delayed timer tasks,
 * and the 30-second task sends the install tracking and sets the flag.
 */
package in.mellavo.common;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import in.mellavo.GameState;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class InstallReferrerHandler implements InstallReferrerStateListener {
	/**
	 * Static fields, so appContext must be set by connectReferrerClient before any callback runs.
	 * config is filled in processReferrerDetails and read again inside the timer tasks.
	 */
	private static Context appContext;
	private static GameState config;

	InstallReferrerClient referrerClient;

	/**
	 * The code argument is the session id read when the timer fires. An empty id records a
	 * "missing" event and stops. Any other id records a "validating" event that carries the
	 * referral code.
	 */
	private void trackReferralCode(String code, String refId) {
		if (code.equals("")) {
			TrackingManager.sendTrackingEvent("install", "code", "missing", "refid", refId, "", "", "0", "");
			return;
		}

		TrackingManager.sendTrackingEvent("install", "code", "validating", "server", refId, "auto", "", "0", "");
		Log.i("Crossword 2.0", "Trying refcode:" + refId);
	}

	/**
	 * Returns true only when the installer package is one of the two listed names. A null
	 * installer, any other installer, or an exception all give false.
	 */
	public static boolean isInstalledFromPlayStore(Context context) {
		try {

			List<String> validInstallers = new ArrayList<>(Arrays.asList("com.android.vending", "com.google.android.feedback"));
			String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());

			return installer != null && validInstallers.contains(installer);

		} catch (Exception ex) {
			Analytics.logException(ex);
		}
		return false;
	}

	@Override
	public void onInstallReferrerSetupFinished(int responseCode) {
		// Only the OK code reads the referrer and closes the connection. The other codes only log,
		// so nothing is tracked and the flag stays unset.
		switch (responseCode) {
			case InstallReferrerClient.InstallReferrerResponse.OK:
				try {
					// Connection established.
					Log.v("Crossword 2.0", "InstallReferrer connected");
					ReferrerDetails response = referrerClient.getInstallReferrer();
					processReferrerDetails(response);
					referrerClient.endConnection();
				} catch (RemoteException e) { }
				
				break;
			case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
				// API not available on the current Play Store app.
				Log.w("Crossword 2.0", "InstallReferrer not supported");
				break;
			case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
				// Connection couldn't be established.
				Log.w("Crossword 2.0", "Unable to connect to the service");
				break;
			default:
				Log.w("Crossword 2.0", "responseCode not found.");
		}
	}

	@Override
	public void onInstallReferrerServiceDisconnected() { }

	public void processReferrerDetails(ReferrerDetails response) {
		String referrerUrl = response.getInstallReferrer();
		// Joins the click and install-begin timestamps, so 1000 and 1005 give "1000_1005". The
		// delayed task sends this value as the reference.
		String refId = response.getReferrerClickTimestampSeconds() + "_" + response.getInstallBeginTimestampSeconds();

		String type = "install";

		try {
			ServerCall.setContext(appContext);
			GameState.setContext(appContext);
			TrackingManager.setContext(appContext);

			config = GameState.getInstance();
			TrackingManager.getInstance();

			// A non-empty session id marks the event as "react". If setup throws, type stays
			// "install".
			if (!config.getSessionId().equals("")) {
				type = "react";
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Defaults used when a key is absent: "unknown" for the source and empty strings for the
		// rest.
		String utmSource = "unknown";
		String utmMedium = "";
		String utmTerm = "";
		String utmContent = "";
		String utmCampaign = "";

		try {
			if (referrerUrl != null) {
				Log.d("Crossword 2.0", "install referrer data: referrer: " + referrerUrl);

				// Splits on "&" and then on "=", URL-decoding every piece. For example,
				// "utm_source=google&utm_term=ref" gives {utm_source: google, utm_term: ref}. A
				// piece with no "=" throws at param[1], and that one piece is skipped. With
				// "a=b=c", only a→b is kept.
				String[] params = referrerUrl.split("&");
				HashMap<String, String> referrerParams = new HashMap<>();

				for (int i = 0; i < params.length; i++) {
					String[] param = params[i].split("=");
					for (int j = 0; j < param.length; j++) {
						param[j] = URLDecoder.decode(param[j], "UTF-8");
					}

					try {
						referrerParams.put(param[0], param[1]);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				if (referrerParams.containsKey("utm_source")) {
					utmSource = referrerParams.get("utm_source");
				}
				if (referrerParams.containsKey("utm_medium")) {
					utmMedium = referrerParams.get("utm_medium");
				}
				if (referrerParams.containsKey("utm_term")) {
					utmTerm = referrerParams.get("utm_term");
				}
				if (referrerParams.containsKey("utm_content")) {
					utmContent = referrerParams.get("utm_content");
				}
				if (referrerParams.containsKey("utm_campaign")) {
					utmCampaign = referrerParams.get("utm_campaign");
				}

				// referral code
				if (utmTerm != null && utmTerm.equals("ref")) {
					if (utmContent != null && !utmContent.equals("")) {
						int time = 10000;
						if (config.getSessionId().equals("")) {
							time = 30000;
						}

						final String referrerCode = utmContent;

						Timer timer = new Timer();

						timer.schedule(new TimerTask() {
							@Override
							public void run() {
								trackReferralCode(config.getSessionId(), referrerCode);
								return;
							}
						}, time);
					}
				}
			}
		} catch (UnsupportedEncodingException | IllegalArgumentException ex) {
			Analytics.logException(ex);
			ex.printStackTrace();
			return;
		}

		// These are copied into final locals so the anonymous TimerTask can capture them.
		final String source = utmSource;
		final String medium = utmMedium;
		final String term = utmTerm;
		final String content = utmContent;
		final String campaign = utmCampaign;

		Analytics.trackInstall(type, source, medium, term, content, campaign);

		Log.i("Crossword 2.0", "Install info:" + type + ";" + source + ";" + medium + ";" + term + ";" + content + ";" + campaign);

		final String finalType = type;
		final Context context = appContext;

		Timer timer = new Timer();

		// After 30 s the task reads GameState again. The download source takes the fourth argument
		// slot in place of utm_term. Without a session, the task uses sendTrackingEvent. With a
		// session, it uses sendTrackingToServer.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					config = GameState.getInstance();

					TrackingManager.setContext(context);
					TrackingManager.getInstance();

					String downloadSource = "unknown_dl";

					if (isInstalledFromPlayStore(appContext)) {
						downloadSource = "playstore_dl";
					}

					if (config.getSessionId().equals("")) {

						TrackingManager.sendTrackingEvent(finalType, source, medium, downloadSource, content, campaign, refId, "0", "");
					} else {
						TrackingManager.sendTrackingToServer(finalType, source, medium, downloadSource, content, campaign, refId, "0", "");
					}

					Log.i("Crossword 2.0", "Install - Attempting pending tracking sync:" + config.getSessionId());

					// The flag is set only after the send calls return without throwing. An
					// earlier exception leaves it unset, so a later launch runs the fetch again.
					appContext.getSharedPreferences("prefs_misc", Context.MODE_PRIVATE).edit().putBoolean("install_referrer", true).apply();
				} catch (Exception ex) {
					Analytics.logException(ex);
				}
			}
		}, 30000);
	}

	/**
	 * Must run before any referrer callback, because those callbacks use the static appContext.
	 */
	public void connectReferrerClient(Context context) {
		appContext = context;

		boolean fetched = context.getSharedPreferences("prefs_misc", Context.MODE_PRIVATE).getBoolean("install_referrer", false);

		if (fetched) {
			Log.d("Crossword 2.0", "install referrer data: details already fetched");
			return;
		}
		try {
			referrerClient = InstallReferrerClient.newBuilder(context).build();
			referrerClient.startConnection(this);
		} catch (RuntimeException ex) {
			Analytics.logException(ex);
		}
	}
}
