/*
 * Builds YMODEM frames for a firmware transfer. Each public method fills a 128-byte data block and
 * hands it to frame, which adds the header and the block-number complement. frame then appends a
 * big-endian CRC that crc16 computes over the data block only.
 */
package com.raltanex.bluetooth;

/**
 * YMODEM 的数据帧（133 字节）：SOH、包号、包号反码、128 字节数据、CRC-16（高字节在前）。
 * 第 0 包带文件名和长度；数据包不足 128 字节时补 0x1A；全零的第 0 包结束传输。
 */
public class OADDataManager {
	static final byte SOH = 0x01;
	static final int DATA_SIZE = 128;

	/**
	 * 第一帧：SOH 00 FF 文件名 NUL 长度 NUL ... CRC CRC
	 */
	public static byte[] getFirstFrame(String fileName, String fileSize, int frameSize) {
		byte[] data = new byte[DATA_SIZE];
		byte[] name = fileName.getBytes();
		byte[] size = fileSize.getBytes();
		System.arraycopy(name, 0, data, 0, name.length);
		// One zero byte is left after the name as its terminator, so the name length plus the size
		// length plus 1 must fit in 128 bytes, or arraycopy throws.
		System.arraycopy(size, 0, data, name.length + 1, size.length);
		return frame(data, (byte) 0, frameSize);
	}

	/**
	 * 最后一帧：文件名为空的第 0 包
	 */
	public static void lastFrame(byte[] buffer, int frameSize) {
		System.arraycopy(frame(new byte[DATA_SIZE], (byte) 0, frameSize), 0, buffer, 0, frameSize);
	}

	/**
	 * 数据帧：第 blockNo 包
	 */
	public static byte[] getBatchFrame(byte[] page, byte blockNo) {
		byte[] data = new byte[DATA_SIZE];
		java.util.Arrays.fill(data, (byte) 0x1A);
		System.arraycopy(page, 0, data, 0, page.length);
		return frame(data, blockNo, DATA_SIZE + 5);
	}

	static byte[] frame(byte[] data, byte blockNo, int frameSize) {
		byte[] frame = new byte[frameSize];
		frame[0] = SOH;
		frame[1] = blockNo;
		// The complement lets the receiver check the number: block 1 gives 0xFE and block 0 gives
		// 0xFF.
		frame[2] = (byte) ~blockNo;
		System.arraycopy(data, 0, frame, 3, DATA_SIZE);
		int crc = crc16(data);
		frame[DATA_SIZE + 3] = (byte) (crc >> 8);
		frame[DATA_SIZE + 4] = (byte) crc;
		return frame;
	}

	/**
	 * CRC-16/XMODEM：多项式 0x1021，初值 0
	 */
	public static int crc16(byte[] data) {
		int crc = 0;
		for (byte b : data) {
			crc ^= (b & 0xff) << 8;
			for (int i = 0; i < 8; i++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return crc & 0xffff;
	}
}
