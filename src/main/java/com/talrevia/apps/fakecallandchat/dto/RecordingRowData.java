/*
 * Holds the name and duration strings that RecordingsListAdapter shows; the file path and the
 * VoiceRecord entity travel with the row but are not displayed.
 */
package com.talrevia.apps.fakecallandchat.dto;

import com.talrevia.apps.fakecallandchat.entities.VoiceRecord;

/**
 * One row of the voice record list.
 */
public class RecordingRowData {

	private String name;
	private String duration;
	private String path;
	/**
	 * Reachable through RecordingsListAdapter.getItem for a given position.
	 */
	private VoiceRecord voiceRecord;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public VoiceRecord getVoiceRecord() {
		return voiceRecord;
	}

	public void setVoiceRecord(VoiceRecord voiceRecord) {
		this.voiceRecord = voiceRecord;
	}
}
