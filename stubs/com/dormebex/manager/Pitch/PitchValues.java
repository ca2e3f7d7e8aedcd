/*
 * Stand-in for ZBand's client library, which is not rebuilt: one pitch of a package to a queue, as ScheduleManager.schedule records it.
 */
package com.dormebex.manager.Pitch;

import java.util.Calendar;

public class PitchValues {
	private String packageid;
	private String queueid;
	private String queueType;
	private String status;
	private boolean onhold;
	private Calendar starttime;
	private Calendar nexttime;

	public String getPackageid() {
		return packageid;
	}

	public void setPackageid(String packageid) {
		this.packageid = packageid;
	}

	public String getQueueid() {
		return queueid;
	}

	public void setQueueid(String queueid) {
		this.queueid = queueid;
	}

	public String getQueueType() {
		return queueType;
	}

	public void setQueueType(String queueType) {
		this.queueType = queueType;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public boolean isOnhold() {
		return onhold;
	}

	public void setOnhold(boolean onhold) {
		this.onhold = onhold;
	}

	public Calendar getStarttime() {
		return starttime;
	}

	public void setStarttime(Calendar starttime) {
		this.starttime = starttime;
	}

	public Calendar getNexttime() {
		return nexttime;
	}

	public void setNexttime(Calendar nexttime) {
		this.nexttime = nexttime;
	}
}
