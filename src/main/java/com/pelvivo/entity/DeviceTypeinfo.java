/*
 * Read-only record linking a user to one device type: row id, select_id, type code and userId.
 */
package com.pelvivo.entity;

/*
 * 设备类型 (table_devicetypeinfo)
 */
public class DeviceTypeinfo {
	private int id;
	private int select_id;
	private int type;
	private int userId;

	public DeviceTypeinfo(int id, int select_id, int type, int userId) {
		this.id = id;
		this.select_id = select_id;
		this.type = type;
		this.userId = userId;
	}

	/**
	 * Delegates with id 0; the other three values pass through unchanged.
	 */
	public DeviceTypeinfo(int select_id, int type, int userId) {
		this(0, select_id, type, userId);
	}

	public int getId() {
		return id;
	}

	public int getSelect_id() {
		return select_id;
	}

	public int getType() {
		return type;
	}

	public int getUserId() {
		return userId;
	}
}
