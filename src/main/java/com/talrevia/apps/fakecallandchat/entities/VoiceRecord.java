/*
 * Maps a saved voice clip to an ORMLite table with a generated id and three strings: a name, a
 * duration and the clip's URI.
 */
package com.talrevia.apps.fakecallandchat.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A recorded voice clip that a call plays once answered.
 */
@DatabaseTable
public class VoiceRecord {

	@DatabaseField(generatedId = true)
	private long id;

	@DatabaseField
	private String name;

	/**
	 * Kept as text; the recorder test parses it as seconds, with a comma or a dot as decimal mark.
	 */
	@DatabaseField
	private String duration;

	@DatabaseField
	private String recUri;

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

	public String getRecUri() {
		return recUri;
	}

	public void setRecUri(String recUri) {
		this.recUri = recUri;
	}
}
