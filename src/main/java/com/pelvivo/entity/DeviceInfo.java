/*
 * Holds one stored device record: row id, select_id, owning userId, the allways value, device id,
 * MAC address, display name and image name. Every field is fixed at construction except the name,
 * which setDeviceName replaces.
 */
package com.pelvivo.entity;

/*
 * 设备信息 (table_deviceinfo)
 */
public class DeviceInfo {
	private int id;
	private int select_id;
	private int userId;
	private int allways;
	private String deviceId;
	private String mac;
	private String deviceName;
	private String imageName;

	public DeviceInfo(int id, int select_id, int userId, int allways, String deviceId, String mac, String deviceName, String imageName) {
		this.id = id;
		this.select_id = select_id;
		this.userId = userId;
		this.allways = allways;
		this.deviceId = deviceId;
		this.mac = mac;
		this.deviceName = deviceName;
		this.imageName = imageName;
	}

	/**
	 * Same as the full constructor but with the row id fixed at 0; callers that need a real id
	 * must use the eight-argument form.
	 */
	public DeviceInfo(int select_id, int userId, int allways, String deviceId, String mac, String deviceName, String imageName) {
		this(0, select_id, userId, allways, deviceId, mac, deviceName, imageName);
	}

	public int getId() {
		return id;
	}

	public int getSelect_id() {
		return select_id;
	}

	public int getUserId() {
		return userId;
	}

	public int getAllways() {
		return allways;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getMac() {
		return mac;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getImageName() {
		return imageName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
}
