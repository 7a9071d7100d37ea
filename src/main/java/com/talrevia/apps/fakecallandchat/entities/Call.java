/*
 * ORMLite maps each Call to one table row. The fields hold what a fake call needs: the caller's
 * name, phone and picture URI, the private and vibrate flags, a voice recording, a ringtone URI
 * and a time.
 */
package com.talrevia.apps.fakecallandchat.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A scheduled fake call. It is deleted when it rings.
 */
@DatabaseTable
public class Call {

	/**
	 * There is no setter: ORMLite fills the id when the row is created.
	 */
	@DatabaseField(generatedId = true)
	private long id;

	@DatabaseField
	private String contactName;

	@DatabaseField
	private String contactPhone;

	@DatabaseField
	private String contactPicUri;

	@DatabaseField
	private boolean privateCall;

	@DatabaseField
	private boolean vibrate;

	/**
	 * Stored as the VoiceRecord's id; foreignAutoRefresh makes ORMLite load that record's other
	 * fields whenever a Call is read.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private VoiceRecord voiceRec;

	/**
	 * Held as a URI string, like contactPicUri; parsing is left to the reader.
	 */
	@DatabaseField
	private String ringtoneUri;

	@DatabaseField
	private long dateTime;

	public long getId() {
		return id;
	}

	public String getContactName() {
		return contactName;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public String getContactPhone() {
		return contactPhone;
	}

	public void setContactPhone(String contactPhone) {
		this.contactPhone = contactPhone;
	}

	public String getContactPicUri() {
		return contactPicUri;
	}

	public void setContactPicUri(String contactPicUri) {
		this.contactPicUri = contactPicUri;
	}

	/**
	 * The boolean getters use the get prefix, not is.
	 */
	public boolean getPrivateCall() {
		return privateCall;
	}

	public void setPrivateCall(boolean privateCall) {
		this.privateCall = privateCall;
	}

	public boolean getVibrate() {
		return vibrate;
	}

	public void setVibrate(boolean vibrate) {
		this.vibrate = vibrate;
	}

	public VoiceRecord getVoiceRec() {
		return voiceRec;
	}

	public void setVoiceRec(VoiceRecord voiceRec) {
		this.voiceRec = voiceRec;
	}

	public String getRingtoneUri() {
		return ringtoneUri;
	}

	public void setRingtoneUri(String ringtoneUri) {
		this.ringtoneUri = ringtoneUri;
	}

	public long getDateTime() {
		return dateTime;
	}

	public void setDateTime(long dateTime) {
		this.dateTime = dateTime;
	}
}
