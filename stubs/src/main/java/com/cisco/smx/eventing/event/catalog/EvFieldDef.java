// Stand-in for the eventing framework's field definition: id, name and type, the type building the field class.
package com.cisco.smx.eventing.event.catalog;

import java.math.BigDecimal;
import java.util.Collection;

import com.cisco.smx.eventing.event.fields.BooleanEvField;
import com.cisco.smx.eventing.event.fields.ByteEvField;
import com.cisco.smx.eventing.event.fields.CompoundEvField;
import com.cisco.smx.eventing.event.fields.EvField;
import com.cisco.smx.eventing.event.fields.FloatEvField;
import com.cisco.smx.eventing.event.fields.IntEvField;
import com.cisco.smx.eventing.event.fields.IpAddressEvField;
import com.cisco.smx.eventing.event.fields.LongEvField;
import com.cisco.smx.eventing.event.fields.StringEvField;
import com.cisco.smx.eventing.event.fields.TimeEvField;
import com.cisco.smx.eventing.event.fields.UUIDEvField;

public class EvFieldDef {

	public enum EvFieldType {
		BYTE, INT, LONG, TIME, FLOAT, BOOLEAN, IP_ADDRESS, STRING, COMPOUND, UUID;

		/** A field of this type with no value yet (zero, empty or null). */
		public EvField getInstance(int id) {
			return getInstance(id, null);
		}

		/**
		 * A field of this type holding value: a Number or numeric String for the number types, a
		 * Boolean, Number or String for BOOLEAN, a 16-byte (or 4-byte) array or address text for
		 * IP_ADDRESS, 16 bytes or UUID text for UUID, a collection or array for COMPOUND.
		 */
		public EvField getInstance(int id, Object value) {
			switch (this) {
			case BYTE:
				return new ByteEvField(id, toNumber(value).byteValue());
			case INT:
				return new IntEvField(id, toNumber(value).intValue());
			case LONG:
				return new LongEvField(id, toNumber(value).longValue());
			case TIME:
				return new TimeEvField(id, toNumber(value).longValue());
			case FLOAT:
				return new FloatEvField(id, toNumber(value).floatValue());
			case BOOLEAN:
				if (value instanceof Number) {
					return new BooleanEvField(id, ((Number) value).intValue() > 0);
				}
				return new BooleanEvField(id, value != null && Boolean.parseBoolean(value.toString().trim()));
			case IP_ADDRESS:
				if (value == null || value instanceof byte[]) {
					return new IpAddressEvField(id, (byte[]) value);
				}
				return new IpAddressEvField(id, IpAddressEvField.getBytesFromAddressString(value.toString()));
			case STRING:
				return new StringEvField(id, value == null ? null : value.toString());
			case COMPOUND:
				if (value instanceof Collection) {
					return new CompoundEvField(id, ((Collection<?>) value).toArray());
				}
				if (value instanceof Object[]) {
					return new CompoundEvField(id, (Object[]) value);
				}
				return value == null ? new CompoundEvField(id) : new CompoundEvField(id, value);
			case UUID:
				if (value == null || value instanceof byte[]) {
					return new UUIDEvField(id, (byte[]) value);
				}
				return new UUIDEvField(id, UUIDEvField.getBytesFromUUIDString(value.toString()));
			default:
				throw new IllegalStateException("No field class for " + this);
			}
		}

		private static Number toNumber(Object value) {
			if (value == null) {
				return 0;
			}
			if (value instanceof Number) {
				return (Number) value;
			}
			if (value instanceof Boolean) {
				return ((Boolean) value) ? 1 : 0;
			}
			return new BigDecimal(value.toString().trim());
		}
	}

	private final int id;
	private final String name;
	private final EvFieldType type;

	public EvFieldDef(int id, String name, EvFieldType type) {
		this.id = id;
		this.name = name;
		this.type = type;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public EvFieldType getType() {
		return type;
	}

	@Override
	public String toString() {
		return name + "(" + id + ", " + type + ")";
	}
}
