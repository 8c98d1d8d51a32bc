/*
 * Read-only pairing of a device type code with its display name, plus the row id given at
 * construction.
 */
package com.pelvivo.entity;

/*
 * 设备类型名称 (table_devicetype)
 */
public class DeviceTypeSimpleInfo {
	private int id;
	private int deviceType;
	private String deviceTypeName;

	public DeviceTypeSimpleInfo(int id, int deviceType, String deviceTypeName) {
		this.id = id;
		this.deviceType = deviceType;
		this.deviceTypeName = deviceTypeName;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public String getDeviceTypeName() {
		return deviceTypeName;
	}
}
