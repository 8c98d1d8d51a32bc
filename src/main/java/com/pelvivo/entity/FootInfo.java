/*
 * Holds one recorded track: owner, title, start and end times, total distance, the coordinates as
 * a single string, and operateType giving its sync state. It is Serializable, so a whole record
 * can travel in an Intent extra or Bundle. The no-argument constructor leaves numbers at 0 and
 * strings null.
 */
package com.pelvivo.entity;

import java.io.Serializable;

/*
 * 足迹信息 (table_footinfo); operateType: 0 已同步, 1 待上传, 2 待删除
 */
public class FootInfo implements Serializable {
	/**
	 * Explicit version id; changing it makes records serialized earlier unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private int userId;
	private String title;
	private long startTime;
	private long endTime;
	private int totalDistance;
	private String latLngString;
	private int operateType;

	public FootInfo() {
	}

	public FootInfo(int id, int userId, String title, long startTime, long endTime, int totalDistance, String latLngString, int operateType) {
		this.id = id;
		this.userId = userId;
		this.title = title;
		this.startTime = startTime;
		this.endTime = endTime;
		this.totalDistance = totalDistance;
		this.latLngString = latLngString;
		this.operateType = operateType;
	}

	public FootInfo(int userId, String title, long startTime, long endTime, int totalDistance, String latLngString, int operateType) {
		this(0, userId, title, startTime, endTime, totalDistance, latLngString, operateType);
	}

	public int getId() {
		return id;
	}

	public int getUserId() {
		return userId;
	}

	public String getTitle() {
		return title;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public int getTotalDistance() {
		return totalDistance;
	}

	public String getLatLngString() {
		return latLngString;
	}

	public int getOperateType() {
		return operateType;
	}
}
