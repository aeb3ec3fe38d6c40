package net.welnebex.android.service;

import net.welnebex.android.model.Survey;

/** A screen that can show a survey push notification to the user. */
public interface IPushNotified {

	void surveyNotification(String body, String title, Survey survey);
}
