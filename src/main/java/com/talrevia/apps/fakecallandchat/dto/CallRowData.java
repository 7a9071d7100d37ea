/*
 * Pairs the display strings that CallListAdapter shows, name and time, with the Call entity
 * itself, which the adapter never reads but callers can reach through getItem.
 */
package com.talrevia.apps.fakecallandchat.dto;

import com.talrevia.apps.fakecallandchat.entities.Call;

/**
 * One row of the scheduled-call review list.
 */
public class CallRowData {

	private String name;
	private String time;
	private Call call;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public Call getCall() {
		return call;
	}

	public void setCall(Call call) {
		this.call = call;
	}
}
