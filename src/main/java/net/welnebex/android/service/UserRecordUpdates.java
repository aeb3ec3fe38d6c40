/*
 * Collects a partial set of changes to a user record and applies them to a User in one step. Each
 * value has a companion flag that its setter raises, and updateUser copies a value only when its
 * flag is true, so unset fields keep the User's current data even when the stored value would be
 * null or 0. WelneBexAsyncTask takes an instance from a successful RestResult in checkNoErrors and
 * applies it to the current user in onPostExecute.
 */
package net.welnebex.android.service;

import net.welnebex.android.model.WelneBexLicense;
import net.welnebex.android.model.User;
import net.welnebex.android.model.UserLanguage;

public class UserRecordUpdates {
	
	/**
	 * Each value below is paired with a ...Set flag, because 0, false or null can also be a real
	 * update and so cannot mark "no change".
	 */
	private int currentQPointValue;
	private boolean currentQPointValueSet;
	private boolean needsProfileUpdate;
	private boolean needsProfileUpdateSet;
	private int defaultLangId;
	private boolean defaultLangSet;
	private boolean licenseChanged;
	private WelneBexLicense license;
	private boolean licenseSet;
	private String IdeaScaleTokenUrl;
	private boolean IdeaScaleTokenUrlSet;
	private String fname;
	private boolean fnameSet;
	private String lname;
	private boolean lnameSet;
	private String email;
	private boolean emailSet;
	private int PassiveUpdateFrequency;
	private boolean PassiveUpdateFrequencySet;
	
	/**
	 * Both fields are already false by Java default, so a fresh instance applied through
	 * updateUser changes nothing on the user.
	 */
	public UserRecordUpdates(){
		defaultLangSet = false;
		licenseChanged = false;
	}
	
	public void setNeedsProfileUpdate(boolean bool){
		this.needsProfileUpdate = bool;
		this.needsProfileUpdateSet = true;
	}

	public void setCurrentQPointValue(int pointVal){
		this.currentQPointValueSet = true;
		this.currentQPointValue = pointVal;
	}
	
	/**
	 * Copies only the flagged fields; a flagged null still overwrites, so setEmail(null) followed
	 * by this call leaves the user's email null. The license fields are not applied here.
	 */
	public void updateUser(User user){
		if (fnameSet){
		    user.setFirstName(fname);
		}
		if (lnameSet){
			user.setLastName(lname);
		}
		if (emailSet){
			user.setEmail(email);
		}
		if (currentQPointValueSet){
			user.setCurrentQPoint(currentQPointValue);
		}
		if (needsProfileUpdateSet){
			user.setNeedsProfileUpdate(needsProfileUpdate);
		}
		if (defaultLangSet){
			// The stored id is turned into a language through UserLanguage.getLangFrom here, when
			// the updates are applied, not when setDefaultLangId is called.
			user.setDefaultLanguage(UserLanguage.getLangFrom(getDefaultLangId()));
		}
		if (IdeaScaleTokenUrlSet){
			user.setIdeaScaleTokenUrl(IdeaScaleTokenUrl);
		}
		if (PassiveUpdateFrequencySet){
			user.setPassiveUpdateFrequency(PassiveUpdateFrequency);
		}
	}

	/**
	 * @param license the license to set
	 */
	public void setLicense(WelneBexLicense license) {
		this.license = license;
		licenseSet = true;
	}

	/**
	 * @return the license
	 */
	public WelneBexLicense getLicense() {
		return license;
	}
	
	/**
	 * @param licenseChanged the licenseChanged to set
	 */
	public void setLicenseChanged(boolean licenseChanged) {
		// Unlike the other values this flag has no Set companion, and updateUser never reads it.
		this.licenseChanged = licenseChanged;
	}

	/**
	 * @return the licenseChanged
	 */
	public boolean isLicenseChanged() {
		return licenseChanged;
	}

	public void setDefaultLangId(int defaultLangId) {
		this.defaultLangId = defaultLangId;
		this.defaultLangSet = true;
	}

	public int getDefaultLangId() {
		return defaultLangId;
	}

	public void setIdeaScaleTokenUrl(String ideaScaleTokenUrl) {
		IdeaScaleTokenUrl = ideaScaleTokenUrl;
		IdeaScaleTokenUrlSet = true;
	}

	public String getIdeaScaleTokenUrl() {
		return IdeaScaleTokenUrl;
	}

	/**
	 * Clearing this flag makes updateUser skip the token URL while getIdeaScaleTokenUrl still
	 * returns the stored value.
	 */
	public void setIdeaScaleTokenUrlSet(boolean ideaScaleTokenUrlSet) {
		IdeaScaleTokenUrlSet = ideaScaleTokenUrlSet;
	}

	public boolean isIdeaScaleTokenUrlSet() {
		return IdeaScaleTokenUrlSet;
	}

	public void setFname(String fname) {
		this.fname = fname;
		fnameSet = true;
	}

	public String getFname() {
		return fname;
	}

	public void setLname(String lname) {
		this.lname = lname;
		lnameSet = true;
	}

	public String getLname() {
		return lname;
	}

	public void setEmail(String email) {
		this.email = email;
		emailSet = true;
	}

	public String getEmail() {
		return email;
	}

	public void setPassiveUpdateFrequency(int passiveUpdateFrequency) {
		// The first value marks it as set, 0 (the default) included; later calls only when it changes.
		if (!this.PassiveUpdateFrequencySet || this.PassiveUpdateFrequency != passiveUpdateFrequency) {
			// Example: calling with 30 twice sets the value and flag on the first call; the second
			// call finds the same value already set and changes nothing.
			this.PassiveUpdateFrequency = passiveUpdateFrequency;
			this.PassiveUpdateFrequencySet = true;
		}  
	}

	public int getPassiveUpdateFrequency() {
		return PassiveUpdateFrequency;
	}
}
