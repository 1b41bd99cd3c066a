// Stand-in for the eventing framework's IpAddressEvField: a 16-byte address, shown dotted when it holds an IPv4 address.
package com.cisco.smx.eventing.event.fields;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

public class IpAddressEvField extends EvField {
	private final byte[] address;

	/** address: 16 bytes, or 4 bytes of an IPv4 address (kept IPv4-mapped); null for none. */
	public IpAddressEvField(int id, byte[] address) {
		super(id);
		this.address = address == null || address.length != 4 ? address : toMapped(address);
	}

	/** The display string: text compares and groups where the raw bytes would not. */
	@Override
	public Object getValue() {
		return getDisplayString();
	}

	public byte[] getBytesValue() {
		return address;
	}

	@Override
	public String getDisplayString() {
		return address == null ? null : getAddressStringFromBytes(address);
	}

	/** Text of 16 address bytes: dotted when they hold an IPv4 address, IPv6 form otherwise. */
	public static String getAddressStringFromBytes(byte[] address) {
		if (isIpV4(address)) {
			return (address[12] & 0xFF) + "." + (address[13] & 0xFF) + "." + (address[14] & 0xFF) + "." + (address[15] & 0xFF);
		}
		try {
			return InetAddress.getByAddress(address).getHostAddress();
		} catch (UnknownHostException e) {
			throw new IllegalArgumentException("Bad address length " + address.length, e);
		}
	}

	/** IPv4-mapped (::ffff:a.b.c.d) or IPv4-compatible (::a.b.c.d). */
	private static boolean isIpV4(byte[] a) {
		for (int i = 0; i < 10; i++) {
			if (a[i] != 0) {
				return false;
			}
		}
		return (a[10] == 0 && a[11] == 0) || (a[10] == (byte) 0xFF && a[11] == (byte) 0xFF);
	}

	private static byte[] toMapped(byte[] v4) {
		byte[] a = new byte[16];
		a[10] = a[11] = (byte) 0xFF;
		System.arraycopy(v4, 0, a, 12, 4);
		return a;
	}

	/** Parses address text (IPv4 dotted or IPv6) without name lookups into 16 bytes. */
	public static byte[] getBytesFromAddressString(String text) {
		String s = text.trim();
		if (s.indexOf(':') < 0) {
			String[] parts = s.split("\\.", -1);
			if (parts.length != 4) {
				throw new IllegalArgumentException("Not an IP address: " + text);
			}
			byte[] v4 = new byte[4];
			for (int i = 0; i < 4; i++) {
				int n = Integer.parseInt(parts[i]);
				if (n < 0 || n > 255) {
					throw new IllegalArgumentException("Not an IP address: " + text);
				}
				v4[i] = (byte) n;
			}
			return toMapped(v4);
		}
		try {
			byte[] a = InetAddress.getByName(s).getAddress();
			return a.length == 4 ? toMapped(a) : Arrays.copyOf(a, 16);
		} catch (UnknownHostException e) {
			throw new IllegalArgumentException("Not an IP address: " + text, e);
		}
	}
}
