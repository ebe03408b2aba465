package com.sellario.resQ.GcmNotification;

public interface Config {
	// used to share GCM regId with application server
	String APP_SERVER_URL = "http://192.168.0.101:8080/GCMserver/GCMNotification?shareRegId=1";

	// Google API project id registered to use GCM
	String GOOGLE_PROJECT_ID = "YOUR_GCM_PROJECT_ID";

	// Message tag
	String MESSAGE_KEY = "message";

	/**
	 * Keys looked up in incoming message data. They must match the sender's field names exactly.
	 */
	String LAUNCHER = "gcm.notification.icon";
	String TITLE = "gcm.notification.title";
	String BODY = "gcm.notification.body";
	String INCIDENTCODE = "IncidentCode";
}
