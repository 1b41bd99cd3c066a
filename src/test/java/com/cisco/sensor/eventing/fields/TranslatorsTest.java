/*
 * Checks three things: the virtual field populator fills in names for parsed events, missing names
 * fall back to their ids, and filters written on names match events by their ids. connection()
 * builds a raw block of type 210 with BlockBytes, parses it with SfEventBlockDataParser and
 * populates it. with() builds an event holding a single field and populates it. The names come
 * from the rows and files set up by FieldsTestSupport.
 */
package com.cisco.sensor.eventing.fields;

import static com.cisco.sensor.eventing.fields.FieldsTestSupport.*;
import static org.junit.Assert.*;

import com.cisco.sensor.event.parse.BlockBytes;
import com.cisco.sensor.event.parse.SfEventBlockDataParser;
import com.cisco.smx.eventing.event.Event;
import com.cisco.smx.eventing.event.VirtualFieldPopulator;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;
import com.cisco.smx.eventing.event.catalog.EvFieldDef;
import com.cisco.smx.eventing.event.fields.EvField;
import com.cisco.smx.eventing.event.fields.constraint.ConstraintHelper;
import com.cisco.smx.eventing.event.fields.constraint.FieldConstraints;

import java.nio.ByteBuffer;

import org.junit.BeforeClass;
import org.junit.Test;

/** Parsed events get their virtual fields from each translator; filters on names find the ids. */
public class TranslatorsTest {
	/**
	 * Taken from the shared context once for the class.
	 */
	private static VirtualFieldPopulator populator;

	@BeforeClass
	public static void setUp() throws Exception {
		populator = context().getBean(VirtualFieldPopulator.class);
	}

	private static Event connection(long ruleId, int action, long userId, String sslRev) throws Exception {
		// Only the rule id, action, user id and SSL revision vary. The zone and policy revisions
		// are those of FieldsTestSupport, the 3 after the SSL revision is the rule id of the
		// Decrypt All entry, and 6 resolves to tcp.
		byte[] block = new BlockBytes(210, 0).u32(1000).u32(1005).ip4(10, 0, 0, 1).ip4(10, 0, 0, 2).uuid(ZONE_IN_REV)
				.uuid(ZONE_OUT_REV).uuid(POLICY_REV).u32(ruleId).u32(0).u8(action).u32(userId).uuid(sslRev).u32(3).u32(0).u8(6).u32(10).u32(20).bytes();
		return populated(SfEventBlockDataParser.getInstance().parseEvent(ByteBuffer.wrap(block), EvFieldCatalog.getInstance()));
	}

	private static Event populated(Event event) {
		populator.populateVirtualFields(event);
		return event;
	}

	private static Object value(Event event, String name) {
		// The catalog maps the name to an id, and a field absent from the event yields null.
		EvField field = event.getField(EvFieldCatalog.getInstance().getEvFieldDefByName(name).getId());
		return field == null ? null : field.getValue();
	}

	private static Event with(String name, Object value) {
		Event event = new Event();
		EvFieldDef def = EvFieldCatalog.getInstance().getEvFieldDefByName(name);
		// The catalog entry's field type builds the field from the value, which may be null.
		event.addField(def.getType().getInstance(def.getId(), value));
		return populated(event);
	}

	@Test
	public void connectionEventGetsNames() throws Exception {
		Event event = connection(5, 2, 7, SSL_REV);
		// The block carried ZONE_IN_REV, yet field 30009 shows ZONE_IN, so the zone's uuid is
		// shown in place of its revision.
		assertEquals(ZONE_IN, event.getField(30009).getDisplayString());
		// The rule name joins the policy name and the access rule name with ' -> ', and SF_User
		// joins the initiator address and user name with a colon.
		assertEquals("NGFW-Access-Policy -> Allow Web", value(event, "SF_Rule_Name"));
		assertEquals("Allow Web", value(event, "SF_Access_Rule_Name"));
		assertEquals("inside", value(event, "SF_Ingress_Zone_Name"));
		assertEquals("inside -> outside", value(event, "SF_Zones"));
		assertEquals("alice", value(event, "SF_User_Name"));
		assertEquals("10.0.0.1:alice", value(event, "SF_User"));
		assertEquals("Allow", value(event, "SF_Action_Name"));
		assertEquals("Decrypt All", value(event, "SF_SSL_Rule_Name"));
		assertEquals("tcp", value(event, "SF_Protocol_Name"));
		assertEquals("High Risk", value(event, "SF_URL_Reputation"));
		assertEquals("sensor20", value(event, "SF_Sensor_Name"));
	}

	@Test
	public void missingNamesShowTheIds() throws Exception {
		// None of these ids has a name. Unknown ids show as Unknown(id), with the full composite
		// key for rules, and action 0 shows as NotAvailable(0). SF_User becomes plain Unknown once
		// the user name is missing.
		Event event = connection(77, 0, 99, "00000000-0000-0000-0000-000000000000");
		assertEquals("Unknown(" + POLICY_REV + "-77)", value(event, "SF_Rule_Name"));
		assertEquals("Unknown(" + POLICY_REV + "-77)", value(event, "SF_Access_Rule_Name"));
		assertEquals("Unknown(99)", value(event, "SF_User_Name"));
		assertEquals("Unknown", value(event, "SF_User"));
		assertEquals("NotAvailable(0)", value(event, "SF_Action_Name"));
		assertEquals("Unknown(00000000-0000-0000-0000-000000000000-3)", value(event, "SF_SSL_Rule_Name"));
	}

	@Test
	public void otherTranslators() throws Exception {
		// A reputation score of 50 lies outside the only configured range, 1 to 20, so it shows as
		// Unknown(50).
		assertEquals("MALWARE-CNC test", value(with("SF_Threat_Identifier", "1-2000"), "SF_Threat_Message"));
		assertEquals("Unknown(50)", value(with("SF_URL_Reputation_Score", 50), "SF_URL_Reputation"));
		// an argument without a value, a zone pair without its egress half
		assertEquals("Unknown", value(with("SF_User_Identifier", null), "SF_User"));
		assertEquals("Unknown", value(with("SF_INGRESS_EGRESS_ZONE_IDS", null), "SF_Zones"));
		// A zone pair is two zone UUIDs joined by '|', and an empty egress half shows as Unknown.
		assertEquals("inside -> Unknown", value(with("SF_INGRESS_EGRESS_ZONE_IDS", ZONE_IN + "|"), "SF_Zones"));
	}

	@Test
	public void filtersOnNamesMatchTheIds() throws Exception {
		Event alice = connection(5, 2, 7, SSL_REV);
		Event other = connection(77, 4, 99, SSL_REV);
		// Name values match without regard to case, so 'Alice' and 'allow' match alice and Allow.
		// Unknown(99) matches the event whose user 99 has no name.
		FieldConstraints byUser = ConstraintHelper.getFilter("SF_User_Name = Alice", false);
		FieldConstraints byRule = ConstraintHelper.getFilter("SF_Access_Rule_Name = \"Allow Web\" AND SF_Action_Name = allow", false);
		FieldConstraints byUnknown = ConstraintHelper.getFilter("SF_User_Name = Unknown(99)", false);
		assertTrue(byUser.matches(alice) && byRule.matches(alice) && !byUnknown.matches(alice));
		assertFalse(byUser.matches(other) || byRule.matches(other));
		assertTrue(byUnknown.matches(other));
		// Sensor id 20 shows as sensor20, so the filter on that name matches an event holding only
		// the id.
		assertTrue(ConstraintHelper.getFilter("SF_Sensor_Name = sensor20", false).matches(with("SF_Sensor_Id", 20)));
		// getFilter rejects each of these values with IllegalArgumentException while building the
		// filter, before any match is tried.
		for (String bad : new String[] { "SF_User_Name = nosuchuser", "SF_URL_Reputation = x", "SF_Rule_Name = x" }) {
			try {
				ConstraintHelper.getFilter(bad, false);
				fail(bad);
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
