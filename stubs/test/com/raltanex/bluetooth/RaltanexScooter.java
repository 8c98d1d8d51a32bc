/* Stand-in for the scooter that the com.raltanex screens talk to (no device here), written from those screens' code.
 * It plays the radio through Robolectric's Bluetooth shadows: connectGatt to its address reaches it, it takes the bytes
 * BluetoothLeService writes and answers each command as a notification through the client's BluetoothGattCallback.
 * Commands are framed AA <len> <payload, AA/AB/AC escaped as AB A1/A2/A3> <FF - sum> AC:
 *   01 F0 <n> <registers>   read: 01 F0 01 then <size> <value, little-endian> for each register (0x32 gives two);
 *   03 10 / 03 11 <y> <x> <limit> / 03 12   remote on (answered 01 10 01), drive input, remote off;
 *   03 A5 01                answered 01 A5 01;   03 A6 30 0C <serial> 01   starts a YMODEM receive, answered 'C' (43).
 * As a YMODEM receiver it answers block 0 with 06 43, each data block with 06 (43 to have a damaged one sent again),
 * EOT with 06 43 and the empty block 0 with 06; it sends 43 again when nothing comes for two seconds. */
package com.raltanex.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

import com.raltanex.util.DigitalTrans;

public class RaltanexScooter {
	static final int SOH = 0x01, EOT = 0x04, ACK = 0x06, C = 0x43, FRAME = 133, QUIET_MS = 2000;

	/* What the scooter holds: odometer m, temperatures 0.1 °C, runtimes s, speeds mm/s, voltage 0.1 V, current 0.1 A. */
	public int odometer, temperature, totalRuntime, currentRuntime, maxSpeed, batteryState, batteryTemperature, errorCode;
	public int speed, voltage, current, battery;
	public String serial = "";
	/* The last drive input (-100..100 each, limit 0..100) and whether the remote is on. */
	public int fwd, turn, limit;
	public boolean remote;
	/* The firmware image received last, its name, and how many data blocks still to take as damaged. */
	public byte[] image;
	public String imageName;
	public int damagedBlocks;
	/* Each command payload received, in hex. */
	public final java.util.List<String> commands = new java.util.concurrent.CopyOnWriteArrayList<String>();

	private final String address;
	private volatile BluetoothGatt gatt;
	private volatile BluetoothGattCallback client;
	private BluetoothGattCharacteristic notice;
	private final ByteArrayOutputStream input = new ByteArrayOutputStream();
	private ByteArrayOutputStream file;
	private int fileSize, block;
	private boolean receiving;
	private Timer quiet;

	public RaltanexScooter(BluetoothDevice device) {
		address = device.getAddress();
		shadowOf(device).setGattConnectionInterceptor(this::attach);
	}

	private void attach(BluetoothGatt g) {
		ShadowBluetoothGatt radio = shadowOf(g);
		BluetoothGattService service = new BluetoothGattService(UUID.fromString(BluetoothLeService.Service_uuid),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(BluetoothLeService.Characteristic_uuid),
				BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		c.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.CLIENT_CHARACTERISTIC_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(c);
		radio.addDiscoverableService(service);
		radio.allowCharacteristicNotification(c);
		final BluetoothGattCallback app = radio.getGattCallback();
		radio.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
				app.onConnectionStateChange(g, status, state);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				app.onServicesDiscovered(g, status);
			}

			// Each write reaches the scooter here but is not passed on, so the app's own
			// onCharacteristicWrite never runs in this stub, unlike Android, which reports every
			// characteristic write to the app's callback.
			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic written, int status) {
				receive(written.getValue());
			}
		});
		synchronized (this) {
			gatt = g;
			client = app;
			notice = new BluetoothGattCharacteristic(c.getUuid(), c.getProperties(), c.getPermissions());
			input.reset();
			receiving = false;
		}
		radio.notifyConnection(address);
	}

	/* The link drops, as when the scooter is switched off. */
	public void disconnect() {
		shadowOf(gatt).notifyDisconnection(address);
	}

	private synchronized void send(byte... value) {
		if (!shadowOf(gatt).isConnected())
			return;
		notice.setValue(value);
		client.onCharacteristicChanged(gatt, notice, value);
	}

	synchronized void receive(byte[] data) {
		input.write(data, 0, data.length);
		byte[] b = input.toByteArray();
		int at = 0;
		for (int used; at < b.length; at += used) {
			int first = b[at] & 0xff;
			used = first == 0xAA ? command(b, at) : !receiving ? 1 : first == EOT ? eot() : first == SOH ? block(b, at) : 1;
			if (used == 0)
				break; // the rest comes in the next write
		}
		input.reset();
		input.write(b, at, b.length - at);
		waitQuietly();
	}

	/* One framed command at b[at], or 0 if it is not all here yet. */
	private int command(byte[] b, int at) {
		if (at + 1 >= b.length)
			return 0;
		int length = b[at + 1] & 0xff, i = at + 2;
		byte[] payload = new byte[length];
		for (int n = 0; n < length; n++, i++) {
			if (i >= b.length || (b[i] & 0xff) == 0xAB && i + 1 >= b.length)
				return 0;
			payload[n] = (b[i] & 0xff) == 0xAB ? (byte) (0xAA + (b[++i] & 0xff) - 0xA1) : b[i];
		}
		if (i + 1 >= b.length)
			return 0;
		int sum = 0;
		for (byte p : payload)
			sum += p & 0xff;
		if ((b[i] & 0xff) != 0xff - (sum & 0xff) || (b[i + 1] & 0xff) != 0xAC)
			return 1; // not a frame: look further on
		commands.add(DigitalTrans.bytes2HexString(payload));
		execute(payload);
		return i + 2 - at;
	}

	private void execute(byte[] p) {
		int a = p[0] & 0xff, b = p.length > 1 ? p[1] & 0xff : -1;
		if (a == 0x01 && b == 0xF0) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(0x01);
			out.write(0xF0);
			out.write(0x01);
			for (int i = 3; i < 3 + (p[2] & 0xff) && i < p.length; i++)
				register(out, p[i] & 0xff);
			answer(out.toByteArray());
		} else if (a == 0x03 && b == 0x10) {
			remote = true;
			answer(0x01, 0x10, 0x01);
		} else if (a == 0x03 && b == 0x11) {
			drive(p[2], p[3], p[4] & 0xff);
		} else if (a == 0x03 && b == 0x12) {
			remote = false;
			drive(0, 0, limit);
		} else if (a == 0x03 && b == 0xA5) {
			receiving = false;
			answer(0x01, 0xA5, 0x01);
		} else if (a == 0x03 && b == 0xA6) {
			serial = new String(p, 4, p.length - 5);
			receiving = true;
			file = null;
			send((byte) C);
		}
	}

	/* Forward and turn from the remote: the speed is that share of the limit, 2 to 7 km/h. */
	private void drive(int y, int x, int speedLimit) {
		fwd = y;
		turn = x;
		limit = speedLimit;
		speed = (int) Math.round(fwd / 100.0 * (2 + limit * 5 / 100.0) / 3.6 * 1000);
	}

	private void register(ByteArrayOutputStream out, int register) {
		switch (register) {
		case 0x30: value(out, 4, odometer); break;
		case 0x25: value(out, 2, temperature); break;
		case 0x27: value(out, 4, totalRuntime); break;
		case 0x28: value(out, 4, currentRuntime); break;
		case 0x29: value(out, 2, maxSpeed); break;
		case 0x2B: value(out, 1, batteryState); break;
		case 0x2A: value(out, 2, batteryTemperature); break;
		case 0x00: value(out, 1, errorCode); break;
		case 0x32: value(out, 2, speed); value(out, 2, speed); break; // each wheel
		case 0x20: value(out, 2, voltage); break;
		case 0x21: value(out, 2, current); break;
		case 0x19: value(out, 1, battery); break;
		default: out.write(0);
		}
	}

	private static void value(ByteArrayOutputStream out, int size, int value) {
		out.write(size);
		for (int i = 0; i < size; i++)
			out.write(value >> 8 * i);
	}

	private void answer(int... payload) {
		byte[] b = new byte[payload.length];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) payload[i];
		answer(b);
	}

	private void answer(byte[] payload) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int sum = 0;
		out.write(0xAA);
		out.write(payload.length);
		for (byte p : payload) {
			int v = p & 0xff;
			sum += v;
			if (v >= 0xAA && v <= 0xAC) {
				out.write(0xAB);
				out.write(0xA1 + v - 0xAA);
			} else {
				out.write(v);
			}
		}
		out.write(0xff - (sum & 0xff));
		out.write(0xAC);
		send(out.toByteArray());
	}

	private int eot() {
		send((byte) ACK, (byte) C);
		return 1;
	}

	/* A 133-byte block at b[at], or 0 if it is not all here yet. */
	private int block(byte[] b, int at) {
		if (b.length - at < FRAME)
			return 0;
		int number = b[at + 1] & 0xff;
		byte[] data = Arrays.copyOfRange(b, at + 3, at + 3 + 128);
		int crc = (b[at + 131] & 0xff) << 8 | b[at + 132] & 0xff;
		if ((b[at + 2] & 0xff) != (~number & 0xff) || crc != crc(data)) {
			send((byte) C);
		} else if (number == 0) {
			int end = 0;
			while (data[end] != 0)
				end++;
			if (end == 0) { // the empty block: the batch is over
				receiving = false;
				image = Arrays.copyOf(file.toByteArray(), fileSize);
				send((byte) ACK);
			} else {
				imageName = new String(data, 0, end);
				int sizeEnd = end + 1;
				while (data[sizeEnd] >= '0' && data[sizeEnd] <= '9')
					sizeEnd++;
				fileSize = Integer.parseInt(new String(data, end + 1, sizeEnd - end - 1));
				file = new ByteArrayOutputStream();
				block = 1;
				send((byte) ACK, (byte) C);
			}
		} else if (file != null && number == (block & 0xff) && damagedBlocks > 0) {
			damagedBlocks--;
			send((byte) C);
		} else if (file != null && number == (block & 0xff)) {
			file.write(data, 0, data.length);
			block++;
			send((byte) ACK);
		} else if (file != null && number == (block - 1 & 0xff)) {
			send((byte) ACK); // sent again: already taken
		} else {
			send((byte) C);
		}
		return FRAME;
	}

	/* A receiver that hears nothing for a while asks again with 'C'. */
	private void waitQuietly() {
		if (quiet != null)
			quiet.cancel();
		if (!receiving)
			return;
		quiet = new Timer(true);
		quiet.schedule(new TimerTask() {
			@Override
			public void run() {
				synchronized (RaltanexScooter.this) {
					if (receiving && shadowOf(gatt).isConnected())
						send((byte) C);
					else
						cancel();
				}
			}
		}, QUIET_MS, QUIET_MS);
	}

	/* CRC-16 of YMODEM: x^16 + x^12 + x^5 + 1, from 0, most significant bit first. */
	static int crc(byte[] data) {
		int crc = 0;
		for (byte b : data)
			for (int bit = 7; bit >= 0; bit--) {
				boolean top = (crc >> 15 & 1) != (b >> bit & 1);
				crc = (crc << 1 & 0xffff) ^ (top ? 0x1021 : 0);
			}
		return crc;
	}
}
