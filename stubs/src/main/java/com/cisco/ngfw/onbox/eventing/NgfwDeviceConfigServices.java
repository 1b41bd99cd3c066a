// Stand-in for the device's configuration services (zones, rules, interfaces, URL categories and reputations, regions) over a JSON file.
package com.cisco.ngfw.onbox.eventing;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.cisco.sensor.eventing.fields.cache.NgfwConfigEntityUuidMapIf;
import com.cisco.sensor.eventing.fields.cache.NgfwGeolocationCacheIntf;
import com.cisco.sensor.eventing.fields.cache.NgfwInterfaceNameCacheIntf;
import com.cisco.sensor.eventing.fields.cache.NgfwUrlCategoryCacheIntf;
import com.cisco.sensor.eventing.fields.cache.NgfwUrlReputationCacheIntf;
import com.cisco.smx.common.util.LogUtil;
import com.google.gson.Gson;

/**
 * Reads the file again whenever it has changed. Shape:
 * <pre>
 * {"entities": [{"type": "SecurityZone|AccessRule|TunnelRule|SSLRule|SIRule|Interface|...", "uuid": "..", "name": "..",
 *                "revision": "..", "policyRevision": "..", "ruleId": 1}],
 *  "sslPolicyUuid": "..", "intrusionRules": [{"sid": 1, "gid": 1, "message": ".."}], "classifications": {"1": ".."},
 *  "urlCategories": {"1": ".."}, "regions": {"840": ".."},
 *  "urlReputations": [{"index": 1, "minScore": 1, "maxScore": 20, "name": ".."}]}
 * </pre>
 * Revisions match without dashes and case; names match without case.
 */
public class NgfwDeviceConfigServices implements NgfwConfigEntityUuidMapIf, NgfwUrlCategoryCacheIntf,
		NgfwGeolocationCacheIntf, NgfwInterfaceNameCacheIntf, NgfwUrlReputationCacheIntf {
	private static final String clazz = NgfwDeviceConfigServices.class.getName();

	private static class Entity {
		String type, uuid, name, revision, policyRevision;
		Long ruleId;
	}

	private static class IntrusionRule {
		long sid, gid;
		String message;
	}

	private static class UrlReputation {
		int index, minScore, maxScore;
		String name;
	}

	private static class Data {
		List<Entity> entities = new ArrayList<Entity>();
		String sslPolicyUuid;
		List<IntrusionRule> intrusionRules = new ArrayList<IntrusionRule>();
		HashMap<Integer, String> classifications = new HashMap<Integer, String>();
		HashMap<Integer, String> urlCategories = new HashMap<Integer, String>();
		HashMap<Integer, String> regions = new HashMap<Integer, String>();
		List<UrlReputation> urlReputations = new ArrayList<UrlReputation>();
	}

	private final File file;
	private long loadedModified = -1;
	private Data data;

	public NgfwDeviceConfigServices(String jsonFile) {
		this.file = new File(jsonFile);
		data();
	}

	/** The file's content, read again when it has changed; a missing file is a device with nothing configured. */
	private synchronized Data data() {
		long modified = file.lastModified();
		if (modified != loadedModified) {
			loadedModified = modified;
			if (!file.exists()) {
				LogUtil.warn(clazz, "No device configuration file " + file.getAbsolutePath());
				data = new Data();
				return data;
			}
			try {
				data = new Gson().fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), Data.class);
			} catch (IOException e) {
				throw new IllegalStateException("Cannot read device configuration " + file, e);
			}
		}
		return data;
	}

	private static String norm(String revision) {
		return revision == null ? null : revision.replace("-", "").toLowerCase();
	}

	private Entity find(String type, String revision, String uuid, String name, String policyRevision, Long ruleId) {
		for (Entity e : data().entities) {
			if (e.type.equals(type) && (revision == null || norm(revision).equals(norm(e.revision)))
					&& (uuid == null || uuid.equalsIgnoreCase(e.uuid)) && (name == null || name.equalsIgnoreCase(e.name))
					&& (policyRevision == null || norm(policyRevision).equals(norm(e.policyRevision)))
					&& (ruleId == null || ruleId.equals(e.ruleId))) {
				return e;
			}
		}
		return null;
	}

	private String uuidOf(Entity e) {
		return e == null ? null : e.uuid;
	}

	@Override
	public String getAccessRuleUuid(String policyRevisionId, Long ruleId) {
		return uuidOf(find("AccessRule", null, null, null, policyRevisionId, ruleId));
	}

	@Override
	public String getTunnelRuleUuid(String policyRevisionId, Long ruleId) {
		return uuidOf(find("TunnelRule", null, null, null, policyRevisionId, ruleId));
	}

	@Override
	public String getSSLRuleUuid(String policyRevisionId, Long ruleId) {
		return uuidOf(find("SSLRule", null, null, null, policyRevisionId, ruleId));
	}

	@Override
	public String getConfigEntityUuidByRevision(String configEntityType, String configEntityRevision) {
		return configEntityRevision == null ? null : uuidOf(find(configEntityType, configEntityRevision, null, null, null, null));
	}

	@Override
	public String getConfigEntityNameByUuid(String configEntityType, String configEntityUuid) {
		Entity e = find(configEntityType, null, configEntityUuid, null, null, null);
		return e == null ? null : e.name;
	}

	@Override
	public String getConfigEntityUuidByName(String configEntityType, String configEntityName) {
		return uuidOf(find(configEntityType, null, null, configEntityName, null, null));
	}

	@Override
	public String getSSLPolicyUuid() {
		return data().sslPolicyUuid;
	}

	@Override
	public String getIntrusionRuleMessage(Long sid, Long gid) {
		for (IntrusionRule r : data().intrusionRules) {
			if (r.sid == sid && r.gid == gid) {
				return r.message;
			}
		}
		return null;
	}

	@Override
	public String getIPSRuleClassificationDesc(Integer classificationRuleId) {
		return data().classifications.get(classificationRuleId);
	}

	@Override
	public HashMap<Integer, String> getUrlCategoryMap() {
		return new HashMap<Integer, String>(data().urlCategories);
	}

	@Override
	public HashMap<Integer, String> getDemographicRegionMap() {
		return new HashMap<Integer, String>(data().regions);
	}

	@Override
	public HashMap<String, String> getInterfaceUuidToNameMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		for (Entity e : data().entities) {
			if (e.type.equals("Interface")) {
				map.put(e.uuid, e.name);
			}
		}
		return map;
	}

	@Override
	public String getInterfaceUuidFromRevisionId(String policyRevisionUuid) {
		return uuidOf(find("Interface", policyRevisionUuid, null, null, null, null));
	}

	@Override
	public String getURLReputationNameFromIndex(Integer urlReputationIndex) {
		for (UrlReputation r : data().urlReputations) {
			if (urlReputationIndex != null && r.index == urlReputationIndex) {
				return r.name;
			}
		}
		return null;
	}

	@Override
	public String getURLReputationNameFromScore(Integer urlReputationScore) {
		for (UrlReputation r : data().urlReputations) {
			if (urlReputationScore != null && r.minScore <= urlReputationScore && urlReputationScore <= r.maxScore) {
				return r.name;
			}
		}
		return null;
	}
}
