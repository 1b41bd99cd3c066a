/*
 * Exercises the field caches of the shared test context: which caches load at startup, how forward
 * and reverse lookups answer, when a miss reloads from the database, how bit vectors and
 * single-row queries resolve, and how caches reload by name and on posted change events. Every
 * test reaches its caches through FieldsTestSupport.cache, so all tests share one context and one
 * database. Rows inserted by one test stay visible to later ones, and the tests insert keys that
 * no other test uses.
 */
package com.cisco.sensor.eventing.fields;

import static com.cisco.sensor.eventing.fields.FieldsTestSupport.*;
import static org.junit.Assert.*;

import com.cisco.sensor.eventing.fields.cache.IecMetadataCache;
import com.cisco.sensor.eventing.fields.cache.SQLResultWithSingleRowsCache;
import com.cisco.sensor.eventing.fields.xml.XmlEventIdFieldMap;
import com.cisco.sensor.eventing.fields.xml.XmlKeyColumn;
import com.cisco.sensor.eventing.fields.xml.XmlValueColumn;
import com.cisco.smx.eventing.event.fields.UUIDEvField;
import com.cisco.smx.eventing.event.fields.cache.EventIdFieldCache;
import com.cisco.smx.eventing.event.fields.cache.FieldCacheAPIHelper;
import com.cisco.smx.eventing.event.fields.cache.LoadCacheException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.event.ChangeEvent;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.common.eventbus.EventBus;

public class FieldCachesTest {

	/**
	 * The first call builds the shared context and database. Later calls reuse them and only
	 * register the context's beans again.
	 */
	@BeforeClass
	public static void setUp() throws Exception {
		context();
	}

	@Test
	public void startUpLoadsNonLazySqlCachesWithReverseMaps() throws Exception {
		// appIdToAppName is loaded when the context starts and appIdToRiskIndex is not. A lookup
		// on appIdToRiskIndex still answers 3 for id 99 from the row inserted by
		// FieldsTestSupport.
		assertTrue(cache("appIdToAppName").isCacheLoaded());
		assertFalse(cache("appIdToRiskIndex").isCacheLoaded());
		assertEquals("Web Browser", cache("appIdToAppName").getMappedValue("appIdToAppName", 99));
		// The reverse map is keyed by the lowercased name, so 'Web Browser' is found as 'web
		// browser', and the answer is a list of keys.
		assertEquals(Arrays.asList(99), cache("appIdToAppName").getKeyFromReverseMap("appIdToAppName", "web browser"));
		assertEquals(3, cache("appIdToRiskIndex").getMappedValue("appIdToRiskIndex", 99));
		// appIdToRiskIndex has no reverse map, so the reverse lookup of 3 gives null.
		assertNull(cache("appIdToRiskIndex").getKeyFromReverseMap("appIdToRiskIndex", "3"));
	}

	@Test
	public void uuidKeyMakersAndReloadOnMiss() throws Exception {
		EventIdFieldCache rules = cache("firewallPolicyUUIDDashRuleIdToName");
		// The key is the policy revision UUID, a dash and the rule id.
		assertEquals("Allow Web", rules.getMappedValue("firewallPolicyUUIDDashRuleIdToName", POLICY_REV + "-5"));
		assertEquals(Arrays.asList(POLICY_REV + "-5"), rules.getKeyFromReverseMap("firewallPolicyUUIDDashRuleIdToName", "allow web"));
		try {
			// A string that is not a UUID followed by a dash and a number is rejected with
			// IllegalArgumentException.
			rules.makeCompositeKey("firewallPolicyUUIDDashRuleIdToName", "no-dash-number-x");
			fail();
		} catch (IllegalArgumentException expected) {
		}
		// These rows are added after the caches loaded: rule 6, and users 0 and 9.
		sql(db, "INSERT INTO firewall_policy_rule VALUES ('" + POLICY_REV + "', 6, 'Block Games')",
				"INSERT INTO users VALUES (0, 'nobody'), (9, 'carol')");
		// The rule cache does not reload on this miss, so rule 6 stays unknown.
		assertNull(rules.getMappedValue("firewallPolicyUUIDDashRuleIdToName", POLICY_REV + "-6"));
		EventIdFieldCache users = cache("userIdToName");
		// A miss on 0 returns null without a reload, since 0 counts as an invalid key. The miss on
		// 9 does reload the user cache, so afterwards 0 resolves to 'nobody' as well.
		assertNull(users.getMappedValue("userIdToName", 0L));
		assertEquals("carol", users.getMappedValue("userIdToName", 9L));
		assertEquals("nobody", users.getMappedValue("userIdToName", 0L));
		assertTrue(users.isInvalidValue("userIdToName", "0"));
	}

	@Test
	public void bitVectorDecodesEachSetBit() throws Exception {
		EventIdFieldCache categories = cache("fileTypeCategoryBitsToNames");
		// 5 sets bits 1 and 4, which gives Archive and Executable from the category rows 1, 2 and
		// 4, joined by a comma.
		assertEquals("Archive,Executable", categories.getMappedValue("fileTypeCategoryBitsToNames", 5L));
		// An int key works too: 3 sets bits 1 and 2.
		assertEquals("Archive,Document", categories.getMappedValue("fileTypeCategoryBitsToNames", 3));
		// A String key is not parsed and yields the empty string.
		assertEquals("", categories.getMappedValue("fileTypeCategoryBitsToNames", "5"));
	}

	@Test
	public void singleRowsAreQueriedAndTheOldestEvicted() throws Exception {
		// The key is the generator id and the signature id joined by a dash. Rows inserted after
		// startup still resolve.
		assertEquals("MALWARE-CNC test", cache("threatIdToMessage").getMappedValue("threatIdToMessage", "1-2000"));
		sql(db, "INSERT INTO ids_event_message VALUES (1, 3000, 'three'), (1, 4000, 'four')");
		assertEquals("three", cache("threatIdToMessage").getMappedValue("threatIdToMessage", "1-3000"));
		XmlKeyColumn key = new XmlKeyColumn();
		key.name = "sid";
		key.columnType = "int";
		XmlValueColumn value = new XmlValueColumn();
		value.name = "message";
		value.columnType = "string";
		// The last argument, 1, bounds this hand-built cache to one row, and the query is
		// parameterised on sid.
		SQLResultWithSingleRowsCache oneRow = new SQLResultWithSingleRowsCache("one", true, new HashMap<>(),
				Collections.singleton("sid"), Collections.emptySet(), "", Collections.singletonList(key), value, provider(),
				"SELECT message FROM ids_event_message WHERE sid = ?", 1);
		assertEquals("three", oneRow.getMappedValue("sid", 3000));
		assertEquals("four", oneRow.getMappedValue("sid", 4000));
		// After the update, 4000 still answers from its cached row. 3000 was evicted when 4000 was
		// loaded, so it is queried again and shows the '!'.
		sql(db, "UPDATE ids_event_message SET message = CONCAT(message, '!') WHERE sid IN (3000, 4000)");
		assertEquals("four", oneRow.getMappedValue("sid", 4000));
		assertEquals("three!", oneRow.getMappedValue("sid", 3000));
		// A sid with no row gives null.
		assertNull(oneRow.getMappedValue("sid", 1));
	}

	@Test
	public void fileAndDeviceCaches() throws Exception {
		// Protocols come from the temp protocols file, so 6 and 17 resolve by their number column.
		assertEquals("tcp", cache("protocol").getMappedValue("protocol", 6));
		assertEquals(Arrays.asList(17), cache("protocol").getKeyFromReverseMap("protocol", "udp"));
		assertEquals("NGFW-Access-Policy", cache("policyUUIDToName").getMappedValue("policyUUIDToName", new byte[16]));
		EventIdFieldCache interfaces = cache("interfaceRevisionToName");
		// Interfaces are keyed by the bytes of their revision, so the interface's own UUID misses.
		// The reverse map returns the UUID, not the revision.
		assertEquals("eth0", interfaces.getMappedValue("interfaceRevisionToName", UUIDEvField.getBytesFromUUIDString(IF_REV)));
		assertNull(interfaces.getMappedValue("interfaceRevisionToName", UUIDEvField.getBytesFromUUIDString(IF_UUID)));
		assertEquals(Arrays.asList(IF_UUID), interfaces.getKeyFromReverseMap("interfaceRevisionToName", "eth0"));
		// Country and URL category names come from the regions and urlCategories maps of
		// device.json.
		assertEquals("United States", cache("countryCodeToName").getMappedValue("countryCodeToName", 840));
		assertEquals("Gambling", cache("urlCategoryIdToName").getMappedValue("urlCategoryIdToName", 12));
	}

	@Test
	public void iecMetadataConfIsParsed() throws Exception {
		// One cache serves two translators: classifications by id, and messages by signature id,
		// generator id and revision. The semicolon inside the quoted description is kept.
		EventIdFieldCache iec = cache("classificationIdToDescription");
		assertEquals("Not Suspicious; really", iec.getMappedValue("classificationIdToDescription", 1));
		assertEquals("MALWARE-CNC test", iec.getMappedValue("signatureIdGeneratorIdRevToMessage", 2000, 1, 5));
		// Revision 4 has no entry, so the message lookup misses.
		assertNull(iec.getMappedValue("signatureIdGeneratorIdRevToMessage", 2000, 1, 4));
		String root = IecMetadataCache.ROOT_DIR;
		// ROOT_DIR is static, so it is restored in finally. Loading from a directory without the
		// conf file throws LoadCacheException.
		IecMetadataCache.ROOT_DIR = root + "/missing";
		try {
			iec.loadCache();
			fail();
		} catch (LoadCacheException expected) {
		} finally {
			IecMetadataCache.ROOT_DIR = root;
		}
	}

	@Test
	public void cachesReloadByNameAndOnChangeEvents() throws Exception {
		// Rows added without a reload stay unseen until updateAllCaches reloads the caches named
		// Application. The unknown name in the list does not make the call throw.
		sql(db, "INSERT INTO application VALUES (100, 'Mail', 2, 5, NULL)", "INSERT INTO users VALUES (11, 'dave')");
		assertNull(cache("appIdToAppName").getMappedValue("appIdToAppName", 100));
		FieldCacheAPIHelper.getInstance().updateAllCaches(new String[] { "Application", "NoSuchCache" });
		assertEquals("Mail", cache("appIdToAppName").getMappedValue("appIdToAppName", 100));
		// An event from an unknown source is posted first, and the import event must still trigger
		// the user reload. The reload may finish after post returns, so the loop polls every 50
		// ms, up to 100 times, until user 11 appears.
		EventBus bus = context().getBean(EventBus.class);
		bus.post(new ChangeEvent("ngfw.unknown.source"));
		bus.post(new ChangeEvent("ngfw.users.import.complete"));
		Map<String, String> users = null;
		for (int i = 0; i < 100 && (users == null || !users.containsKey("11")); i++) {
			Thread.sleep(50);
			users = FieldCacheAPIHelper.getInstance().getVirtualFieldEnumChoices("SF_User_Name");
		}
		assertEquals("dave", users.get("11"));
		assertEquals("alice", users.get("7"));
	}

	@Test
	public void mapWithoutUsableCacheYieldsNone() {
		// A map whose custom cache class cannot be found creates no cache and returns null instead
		// of throwing.
		XmlEventIdFieldMap map = new XmlEventIdFieldMap();
		map.customCacheClassName = "com.cisco.NoSuchCache";
		assertNull(map.createEventIdFieldCache(null));
	}
}
