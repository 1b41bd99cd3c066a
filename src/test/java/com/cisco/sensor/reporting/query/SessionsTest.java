/*
 * Tests how sessions are read and checked for the query service. A new database from
 * FieldsTestSupport gets three rows in its sessions table, each holding a session dump of the form
 * that dump writes. Requests are dynamic proxies over HttpServletRequest that carry the session id
 * as a CGISESSID cookie. The tests cover SensorSessionParser on its own, SensorAuthHandler over
 * the table, and the login session and session removal answers of SensorQueryServerRequestHandler
 * with and without an auth handler. The database is shared by all tests, and the one test that
 * deletes the good row puts it back in a finally block.
 */
package com.cisco.sensor.reporting.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cisco.sensor.eventing.engine.realtime.RealTimeQueryTest;
import com.cisco.sensor.eventing.fields.FieldsTestSupport;
import com.cisco.sensor.reporting.query.auth.IAuthenticationHandler.AuthFailedException;
import com.cisco.sensor.reporting.query.auth.SensorAuthHandler;
import com.cisco.sensor.reporting.query.auth.SensorSessionParser;
import com.cisco.sensor.reporting.query.auth.SensorSessionsTableHandler;
import com.cisco.sensor.reporting.query.auth.UserSession;
import com.cisco.smx.common.sql.SQLConnectionProvider;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.junit.BeforeClass;
import org.junit.Test;

/** Session strings, the session checks over the sessions table, and the session answers of the request handler. */
public class SessionsTest {
	private static String db;

	/**
	 * The access time and timeout are in seconds; the parser turns both into milliseconds.
	 */
	private static String dump(String id, long atimeSecs, long expireSecs) {
		return "$VAR1 = {'_SESSION_ID' => '" + id + "', 'username' => 'admin', '_SESSION_ATIME' => " + atimeSecs
				+ ", '_SESSION_EXPIRE_LIST' => {'session_expire_check' => " + expireSecs + "}, 'sf_action_id' => 'act7'};";
	}

	/**
	 * Opens a new connection per statement and binds each argument as a string, in order.
	 */
	private static void sql(String sql, String... args) throws Exception {
		try (Connection c = DriverManager.getConnection(FieldsTestSupport.SERVER + db, "root", "");
				PreparedStatement s = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				s.setString(i + 1, args[i]);
			}
			s.execute();
		}
	}

	@BeforeClass
	public static void createDatabase() throws Exception {
		db = FieldsTestSupport.newDatabase("sessions_test_");
		// Seconds, as the dump expects. good was used now with a 1 h timeout, expired has been
		// idle 2 h against a 1 h timeout, and noTimeout has been idle 2 h with a timeout of 0.
		long now = System.currentTimeMillis() / 1000;
		String insert = "INSERT INTO sessions (id, a_session) VALUES (?, ?)";
		sql(insert, "good", dump("good", now, 3600));
		sql(insert, "expired", dump("expired", now - 7200, 3600));
		sql(insert, "noTimeout", dump("noTimeout", now - 7200, 0));
	}

	/**
	 * Builds a new handler on each call, over the sessions table of this test's database.
	 */
	private static SensorAuthHandler authHandler() {
		return new SensorAuthHandler(new SensorSessionsTableHandler(new SQLConnectionProvider("org.mariadb.jdbc.Driver",
				FieldsTestSupport.SERVER + db, "root", "", true), new SensorSessionParser()), 300, 100);
	}

	private static HttpServletRequest request(String sessionId, String... nameValues) {
		final Map<String, Object> values = new HashMap<String, Object>();
		for (int i = 0; i < nameValues.length; i += 2) {
			values.put(nameValues[i], nameValues[i + 1]);
		}
		// No session id means no cookies at all, just as getCookies returns null for a request
		// without any.
		final Cookie[] cookies = sessionId == null ? null : new Cookie[] { new Cookie("CGISESSID", sessionId) };
		return (HttpServletRequest) Proxy.newProxyInstance(SessionsTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
					switch (m.getName()) {
					case "getCookies":
						return cookies;
					case "setAttribute":
						return values.put((String) a[0], a[1]);
					case "getParameter":
					case "getAttribute":
						return values.get(a[0]);
					default:
						return null;
					}
				});
	}

	/**
	 * Only AuthFailedException counts as a failed check; any other exception ends the test.
	 */
	private static boolean passes(SensorAuthHandler handler, String target, HttpServletRequest request) {
		try {
			handler.authenticateRequest(target, null, request, null);
			return true;
		} catch (AuthFailedException e) {
			return false;
		}
	}

	private static JsonObject answer(SensorQueryServerRequestHandler handler, String target, HttpServletRequest request)
			throws Exception {
		StringWriter out = new StringWriter();
		handler.handle(target, null, request, RealTimeQueryTest.response(out));
		return JsonParser.parseString(out.toString()).getAsJsonObject();
	}

	@Test
	public void parserReadsTheHashDumpAndFallsBackToTheRegularExpressions() {
		SensorSessionParser parser = new SensorSessionParser();
		// 1700000000 s becomes 1700000000000 ms, and 900 s becomes 900000 ms.
		UserSession s = parser.parseSessionStr(dump("abc", 1700000000, 900));
		assertEquals("abc", s.getSessionId());
		assertEquals("admin", s.getUserName());
		assertEquals(1700000000000L, s.getLastAccessTime().getTime());
		assertEquals(900000, s.getSessionTimeoutMiliSecs());
		assertEquals("act7", s.getSfActionId());
		// not JSON even to a lenient reader: only the regular expressions read it
		s = parser.parseSessionStr(dump("def", 1700000000, 60).replace("};", ", 'q' => bless( {}, 'CGI::Session' )};"));
		assertEquals("def", s.getSessionId());
		assertEquals(60000, s.getSessionTimeoutMiliSecs());
		assertEquals("act7", s.getSfActionId());
		// A dump without sf_action_id gives no session.
		assertNull(parser.parseSessionStr(dump("abc", 1700000000, 900).replace("'sf_action_id'", "'other'")));
		// Neither way of reading can handle this string, so the result is null.
		assertNull(parser.parseSessionStr("{'_SESSION_ID' => 'x', 'q' => bless( {}, 'Y' )}"));
	}

	@Test
	public void sessionsComeFromTheTableThenFromTheCache() throws Exception {
		SensorAuthHandler handler = authHandler();
		HttpServletRequest request = request("good");
		// Before any check, the request carries no session.
		assertNull(handler.getSession(request));
		// A passing check stores the user name on the request and makes getSession return the
		// session.
		assertTrue(passes(handler, "/eventing/api/x", request));
		assertEquals("admin", request.getAttribute(SensorAuthHandler.KEY_USER_NAME));
		assertEquals("good", handler.getSession(request).getSessionId());
		// With the row gone, the handler still passes the session it already holds, until
		// removeSession drops it.
		sql("DELETE FROM sessions WHERE id = ?", "good");
		try {
			assertTrue(passes(handler, "/eventing/api/x", request("good")));
			handler.removeSession("good");
			assertFalse(passes(handler, "/eventing/api/x", request("good")));
		} finally {
			// Restored so that the other tests still find the good row.
			sql("INSERT INTO sessions (id, a_session) VALUES (?, ?)", "good", dump("good", System.currentTimeMillis() / 1000, 3600));
		}
		// An unknown id, a missing cookie and a target outside /eventing/api all fail, while the
		// removeSession target passes without a session.
		assertFalse(passes(handler, "/eventing/api/x", request("unknown")));
		assertFalse(passes(handler, "/eventing/api/x", request(null)));
		assertTrue(passes(handler, "/eventadmin/removeSession.json", request(null)));
		assertFalse(passes(handler, "/other/x", request("good")));
	}

	@Test
	public void aSessionIdleLongerThanItsTimeoutFails() {
		SensorAuthHandler handler = authHandler();
		try {
			// Being idle for 7200 s is past the 3600 s timeout.
			handler.authenticateRequest("/eventing/api/x", null, request("expired"), null);
			fail();
		} catch (AuthFailedException e) {
			assertTrue(e.getMessage().contains("timeout"));
		}
		// a timeout of 0 never ends
		assertTrue(passes(handler, "/eventing/api/x", request("noTimeout")));
	}

	@Test
	public void loginSessionAndSessionRemovalWithAndWithoutTheAuthHandler() throws Exception {
		SensorQueryServerRequestHandler checked = new SensorQueryServerRequestHandler(authHandler());
		checked.init();
		// The session fields come back as data, with the 3600 s timeout given in milliseconds.
		JsonObject data = answer(checked, "/eventing/api/analyze/events/getLoginSession", request("good")).getAsJsonObject("data");
		assertEquals("admin", data.get("userName").getAsString());
		assertEquals("good", data.get("sessionId").getAsString());
		assertEquals("act7", data.get("sfActionId").getAsString());
		assertEquals(3600000, data.get("sessionTimeoutMiliSecs").getAsLong());
		// Without a cookie, the checked handler answers the auth failure message as its error.
		assertEquals(SensorQueryServerRequestHandler.ERROR_AUTH_FAILED,
				answer(checked, "/eventing/api/analyze/events/getLoginSession", request(null)).get("error").getAsString());
		// With a sessionId parameter, removal answers the removed message in the error field;
		// without one, it answers the missing id message.
		assertEquals(EventAdminRequestDispatcher.MSG_SESSION_REMOVED,
				answer(checked, "/eventadmin/removeSession.json", request(null, "sessionId", "good")).get("error").getAsString());
		assertEquals(EventAdminRequestDispatcher.MSG_NO_SESSION_ID_ERROR,
				answer(checked, "/eventadmin/removeSession.json", request(null)).get("error").getAsString());

		// Without an auth handler sessions are not checked: the login session target answers that
		// auth is not enforced, and removal answers the no-auth error.
		SensorQueryServerRequestHandler open = new SensorQueryServerRequestHandler();
		open.init();
		assertEquals(ReportsUIDispatcher.MSG_AUTH_NOT_ENFORCED,
				answer(open, "/eventing/api/analyze/events/getLoginSession", request("good")).get("error").getAsString());
		assertEquals(EventAdminRequestDispatcher.MSG_NO_AUTH_ERROR,
				answer(open, "/eventadmin/removeSession.json", request(null, "sessionId", "good")).get("error").getAsString());
	}
}
