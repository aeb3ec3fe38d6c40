package net.welnebex.connector;

import android.app.Activity;

/**
 * Per-build configuration ("connector"). A build names a subclass in R.string.class_name; this
 * class is the default used when there is none.
 */
public class BaseConnectore {

	protected Activity activity;

	public BaseConnectore(Activity activity) {
		this.activity = activity;
	}

	/** Language id as in ManageLanguages.setLanguage; 0 is English. */
	public int getDefaultLanguage() {
		return 0;
	}

	/** true: the swipe intro screens, false: the plain login screen. */
	public boolean isShowMarketingScreen() {
		return false;
	}

	public boolean isActivateGoogleAnalytics() {
		return false;
	}

	public boolean isShowAppMeteringIndicatore() {
		return false;
	}

	/** Terms of service page shown by the opt-in screen. */
	public String getTOSFilePath() {
		return "file:///android_asset/html/terms.html";
	}

	/** Company web site; empty hides the website and terms buttons in Settings. */
	public String getAboutUsUrl() {
		return "http://api.welnebex.example/pages/about.html";
	}

	public boolean isShowSurveyCategory() {
		return true;
	}

	public boolean isShowInviteFriendBtn() {
		return false;
	}

	public boolean isCompletedSurveyClickable() {
		return true;
	}

	public String TapjoyAppId() {
		return "";
	}

	public String TapjoySecretKey() {
		return "";
	}

	public String TapjoyEngagementID() {
		return "";
	}

	public boolean inviteTextualFrnBtnVisible() {
		return true;
	}

	public boolean inviteFrnFromAddtBookBtnVisible() {
		return true;
	}

	public boolean inviteFacebookFrnd() {
		return true;
	}

	/** 0 shows the community list, 1 the Supersonic button, 2 the Tapjoy button, 3 all ads. */
	public int showAdds() {
		return 0;
	}

	public String superSonicAppKey() {
		return "";
	}
}
