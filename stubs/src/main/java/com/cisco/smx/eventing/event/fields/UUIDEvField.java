// Stand-in for the eventing framework's UUIDEvField: a 16-byte UUID, with conversions between bytes, text and java.util.UUID.
package com.cisco.smx.eventing.event.fields;

import java.nio.ByteBuffer;
import java.util.UUID;

public class UUIDEvField extends EvField {
	private byte[] bytes;

	public UUIDEvField(int id, byte[] bytes) {
		super(id);
		this.bytes = bytes;
	}

	/** The 16 raw bytes. */
	@Override
	public Object getValue() {
		return bytes;
	}

	public byte[] getBytesValue() {
		return bytes;
	}

	public void setBytesValue(byte[] bytes) {
		this.bytes = bytes;
	}

	@Override
	public String getDisplayString() {
		return getUUIDStringFromBytes(bytes);
	}

	public static UUID getUUIDFromBytes(byte[] bytes) {
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		return new UUID(bb.getLong(), bb.getLong());
	}

	/** The dashed text of 16 bytes, or null for null. */
	public static String getUUIDStringFromBytes(byte[] bytes) {
		return bytes == null ? null : getUUIDFromBytes(bytes).toString();
	}

	/** 16 bytes from UUID text, with or without dashes; null for null. */
	public static byte[] getBytesFromUUIDString(String uuid) {
		if (uuid == null) {
			return null;
		}
		String hex = uuid.trim().replace("-", "");
		if (hex.length() != 32) {
			throw new IllegalArgumentException("Not a UUID: " + uuid);
		}
		byte[] bytes = new byte[16];
		for (int i = 0; i < 16; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
