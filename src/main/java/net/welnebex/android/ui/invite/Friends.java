/*
 * Holds one invite target, built either from an id, name and picture, which marks it as a Facebook
 * friend, or from an email address alone, which marks it as not one. The invite screens build
 * email-only instances and hand lists of them to the submit task.
 */
package net.welnebex.android.ui.invite;

public class Friends {

	private long id;
	private String name = "";
	private String picture;
	private boolean selected = false;
	private String email = "";
	private boolean facebookFriend = false;

	public Friends(long id, String name, String picture) {
		this.setId(id);
		this.setName(name);
		this.setPicture(picture);
		this.setFacebookFriend(true);
	}

	/**
	 * Leaves id at 0, name empty and picture null; only the email is set.
	 */
	public Friends(String email) {
		this.setEmail(email);
		this.setFacebookFriend(false);
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public String getPicture() {
		return picture;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEmail() {
		return email;
	}

	public void setFacebookFriend(boolean facebookFriend) {
		this.facebookFriend = facebookFriend;
	}

	public boolean isFacebookFriend() {
		return facebookFriend;
	}
}
