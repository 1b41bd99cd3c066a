/*
 * Builds, once per JVM, the Spring context that the field tests share, and hands out its cache
 * manager, its caches and database access. context() creates a fresh database and fills it with
 * rows. It writes the device config, protocols and IecMetadata.conf files to a temp directory and
 * passes their paths as system properties only while the context loads. On every call it registers
 * the context's beans again with the singletons of the event system and the cache helper. sql and
 * provider() connect to the local server as root with an empty password, and db names the database
 * the statements use.
 */
package com.cisco.sensor.eventing.fields;

import com.cisco.sensor.eventing.cacheupdate.UpdateCachesHandler;
import com.cisco.sensor.eventing.fields.cache.EventIdFieldCacheManager;
import com.cisco.sensor.eventing.fields.cache.IecMetadataCache;
import com.cisco.sensor.eventing.fields.cache.NgfwEventUuidCacheAdapter;
import com.cisco.sensor.eventing.fields.translators.UuidStringFieldToNameTranslator;
import com.cisco.smx.common.sql.SQLConnectionProvider;
import com.cisco.smx.eventing.engine.EvEventSystem;
import com.cisco.smx.eventing.event.fields.cache.EventIdFieldCache;
import com.cisco.smx.eventing.event.fields.cache.FieldCacheAPIHelper;
import com.cisco.smx.eventing.event.typecatalog.XMLEventTypeCatalog;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Properties;
import java.util.UUID;

import org.springframework.context.support.GenericXmlApplicationContext;

/**
 * The beans of fields-context.xml over a database of its own in the MariaDB of this machine (dropped when the
 * JVM exits) with rows, a device configuration, a protocols file and an IecMetadata.conf in a temp dir.
 */
public class FieldsTestSupport {
	public static final String SERVER = "jdbc:mariadb://127.0.0.1:3306/";
	public static final String POLICY_REV = "0f0e0d0c-0b0a-0908-0706-050403020100";
	public static final String ZONE_IN_REV = "0a0a0a0a-0000-0000-0000-000000000001";
	public static final String ZONE_OUT_REV = "0a0a0a0a-0000-0000-0000-000000000002";
	public static final String ZONE_IN = "1a1a1a1a-0000-0000-0000-000000000001";
	public static final String ZONE_OUT = "1a1a1a1a-0000-0000-0000-000000000002";
	public static final String IF_REV = "0b0b0b0b-0000-0000-0000-000000000003";
	public static final String IF_UUID = "1b1b1b1b-0000-0000-0000-000000000003";
	public static final String SSL_REV = "0c0c0c0c-0000-0000-0000-000000000004";
	/**
	 * Name of the database created by the first context() call, and null before that call.
	 */
	public static String db;
	/**
	 * Built once and kept for the life of the JVM; the synchronized context() guards its creation.
	 */
	private static GenericXmlApplicationContext context;

	public static synchronized GenericXmlApplicationContext context() throws Exception {
		if (context == null) {
			db = newDatabase("fields_test_");
			// These rows are the ones the tests read back, such as application 99, user 7, rule 5
			// under POLICY_REV and message 2000.
			sql(db, "INSERT INTO application VALUES (99, 'Web Browser', 3, 4, 'Evasive')",
					"INSERT INTO file_type_category VALUES (1, 'Archive'), (2, 'Document'), (4, 'Executable')",
					"INSERT INTO firewall_policy_rule VALUES ('" + POLICY_REV + "', 5, 'Allow Web')",
					"INSERT INTO users VALUES (7, 'alice')",
					"INSERT INTO ids_event_message VALUES (1, 2000, 'MALWARE-CNC test')");
			File dir = Files.createTempDirectory("fields").toFile();
			// Files registered for deletion are removed in reverse order of registration. The
			// directory is registered before the files inside it, so it is empty when its own turn
			// comes.
			dir.deleteOnExit();
			// Zones and the interface each get a uuid and a separate revision, so lookups by
			// revision and reverse lookups back to the uuid can be told apart.
			File device = write(dir, "device.json", "{'entities': ["
					+ "{'type': 'SecurityZone', 'uuid': '" + ZONE_IN + "', 'name': 'inside', 'revision': '" + ZONE_IN_REV + "'},"
					+ "{'type': 'SecurityZone', 'uuid': '" + ZONE_OUT + "', 'name': 'outside', 'revision': '" + ZONE_OUT_REV + "'},"
					+ "{'type': 'Interface', 'uuid': '" + IF_UUID + "', 'name': 'eth0', 'revision': '" + IF_REV + "'},"
					+ "{'type': 'SSLRule', 'uuid': '1c1c1c1c-0000-0000-0000-000000000004', 'name': 'Decrypt All',"
					+ " 'policyRevision': '" + SSL_REV + "', 'ruleId': 3}],"
					+ "'urlCategories': {'12': 'Gambling'}, 'regions': {'840': 'United States'},"
					+ "'urlReputations': [{'index': 1, 'minScore': 1, 'maxScore': 20, 'name': 'High Risk'}]}");
			// The file has a comment line, tab and space separators, and a line whose number is
			// not numeric; 6 and 17 still load around that line.
			File protocols = write(dir, "protocols", "# name number aliases\ntcp\t6\tTCP\t# tcp\nudp 17 UDP\nbad x\n");
			File engine = new File(dir, "engine1");
			engine.mkdir();
			engine.deleteOnExit();
			// The conf goes in a subdirectory of the root dir, and its classification description
			// holds a semicolon inside the quotes.
			write(engine, "IecMetadata.conf", "classification\n{\n  id 1;\n  description \"Not Suspicious; really\";\n}\n"
					+ "message {\n  sid 2000;\n  gid 1;\n  rev 5;\n  message \"MALWARE-CNC test\";\n}\n");
			Properties settings = new Properties();
			settings.put("jdbc.url", SERVER + db);
			settings.put("ngfw.device.config.file", device.getPath());
			settings.put("protocols.file", protocols.getPath());
			settings.put("iec.metadata.root.dir", dir.getPath());
			// ROOT_DIR is a static field, set directly besides the property passed to the context.
			IecMetadataCache.ROOT_DIR = dir.getPath();
			// The properties exist only while the context loads and refreshes. The finally removes
			// them even if loading fails.
			System.getProperties().putAll(settings);
			try {
				context = new GenericXmlApplicationContext();
				context.registerBean("updateCachesHandler", UpdateCachesHandler.class);
				// the web context has it from the profile's configuration class
				context.registerBean("ngfwEventUuidCacheAdapter", NgfwEventUuidCacheAdapter.class,
						NgfwEventUuidCacheAdapter::getInstance);
				context.load("classpath:fields-context.xml");
				context.refresh();
			} finally {
				System.getProperties().keySet().removeAll(settings.keySet());
			}
		}
		// other tests may have registered their own: the event system and the helper get these back
		EvEventSystem.getInstance().register("fieldTranslatorFactory", context.getBean("fieldTranslatorFactory"));
		EvEventSystem.getInstance().register("virtualFieldPopulator", context.getBean("virtualFieldPopulator"));
		FieldCacheAPIHelper.getInstance().setCacheManager(manager());
		FieldCacheAPIHelper.getInstance().setCatalog(context.getBean(XMLEventTypeCatalog.class));
		// Resets the translator's static fieldTranslatorFactory to null by reflection, so a
		// factory it kept from an earlier registration is dropped.
		Field cachedFactory = UuidStringFieldToNameTranslator.class.getDeclaredField("fieldTranslatorFactory");
		cachedFactory.setAccessible(true);
		cachedFactory.set(null, null);
		return context;
	}

	/** A database of this name prefix with the tables of schema.sql, dropped when the JVM exits. */
	public static String newDatabase(String prefix) throws Exception {
		// Eight characters of a random UUID keep the database names of separate runs apart.
		String name = prefix + UUID.randomUUID().toString().substring(0, 8);
		// A null database connects to the server without selecting any database.
		sql(null, "CREATE DATABASE " + name);
		// A shutdown hook drops the database. A failure is only printed, because the JVM is
		// already exiting.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				sql(null, "DROP DATABASE " + name);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}));
		try (InputStream in = FieldsTestSupport.class.getClassLoader().getResourceAsStream("schema.sql")) {
			// schema.sql is split on every semicolon, so no statement may hold a semicolon inside
			// a string or comment. Chunks holding only -- comments or whitespace are skipped.
			for (String stmt : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
				if (!stmt.replaceAll("--.*", "").trim().isEmpty()) {
					sql(name, stmt);
				}
			}
		}
		return name;
	}

	public static EventIdFieldCacheManager manager() {
		return context.getBean(EventIdFieldCacheManager.class);
	}

	public static EventIdFieldCache cache(String translatorName) {
		return manager().getEventIdFieldCache(translatorName);
	}

	public static SQLConnectionProvider provider() {
		// Each call makes a new provider on the test database.
		return new SQLConnectionProvider("org.mariadb.jdbc.Driver", SERVER + db, "root", "", false);
	}

	public static void sql(String database, String... statements) throws Exception {
		// The statements run in order on one connection. The first one that fails throws, and the
		// rest are not run.
		try (Connection c = new SQLConnectionProvider("org.mariadb.jdbc.Driver", SERVER + (database == null ? "" : database),
				"root", "", false).getConnection(); Statement s = c.createStatement()) {
			for (String statement : statements) {
				s.execute(statement);
			}
		}
	}

	public static File write(File dir, String name, String text) throws Exception {
		File f = new File(dir, name);
		// Writes the text as UTF-8, replacing any existing file, and marks the file for deletion
		// at JVM exit.
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		f.deleteOnExit();
		return f;
	}
}
