// Stand-in for the device's health monitor (HPM REST service): answers /cpu, /mem and /interfaces from this machine's /proc.
package com.cisco.ngfw.onbox.hpm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Replies {"items":[{"fields":{...}}, ...]}:
 * /cpu one item per CPU with "usage" (percent busy over 250 ms, from /proc/stat);
 * /mem one item with "total" and "used" in kB (MemTotal, MemTotal - MemAvailable of /proc/meminfo);
 * /interfaces one item per interface with "name", "rxBytes", "txBytes" (/proc/net/dev).
 * Usage: HealthMonitorServer [port] (default 0: a free port); prints the base URL.
 */
public class HealthMonitorServer {
	private static final long CPU_SAMPLE_MILLIS = 250;

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("eventing.reporting.hpm.baseUrl=http://127.0.0.1:" + server.getAddress().getPort());
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/cpu", exchange -> reply(exchange, cpu()));
		server.createContext("/mem", exchange -> reply(exchange, mem()));
		server.createContext("/interfaces", exchange -> reply(exchange, interfaces()));
		server.start();
		return server;
	}

	private static String cpu() throws IOException {
		List<long[]> before = cpuTimes();
		try {
			Thread.sleep(CPU_SAMPLE_MILLIS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		List<long[]> after = cpuTimes();
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < after.size(); i++) {
			long total = after.get(i)[0] - before.get(i)[0];
			long idle = after.get(i)[1] - before.get(i)[1];
			double usage = total == 0 ? 0 : 100.0 * (total - idle) / total;
			items.add(String.format(Locale.ROOT, "{\"usage\":\"%.2f\"}", usage));
		}
		return items(items);
	}

	// {total, idle + iowait} of each "cpuN" line
	private static List<long[]> cpuTimes() throws IOException {
		List<long[]> times = new ArrayList<long[]>();
		for (String line : Files.readAllLines(Paths.get("/proc/stat"))) {
			String[] f = line.trim().split("\\s+");
			if (f[0].matches("cpu\\d+")) {
				long total = 0;
				for (int i = 1; i < f.length && i <= 8; i++) {
					total += Long.parseLong(f[i]);
				}
				times.add(new long[] { total, Long.parseLong(f[4]) + Long.parseLong(f[5]) });
			}
		}
		return times;
	}

	private static String mem() throws IOException {
		long total = 0;
		long available = 0;
		for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
			String[] f = line.split("\\s+");
			if (f[0].equals("MemTotal:")) {
				total = Long.parseLong(f[1]);
			} else if (f[0].equals("MemAvailable:")) {
				available = Long.parseLong(f[1]);
			}
		}
		List<String> items = new ArrayList<String>();
		items.add("{\"total\":\"" + total + "\",\"used\":\"" + (total - available) + "\"}");
		return items(items);
	}

	private static String interfaces() throws IOException {
		List<String> items = new ArrayList<String>();
		for (String line : Files.readAllLines(Paths.get("/proc/net/dev"))) {
			int colon = line.indexOf(':');
			if (colon < 0 || line.contains("|")) {
				continue;
			}
			String[] f = line.substring(colon + 1).trim().split("\\s+");
			items.add("{\"name\":\"" + line.substring(0, colon).trim() + "\",\"rxBytes\":\"" + f[0]
					+ "\",\"txBytes\":\"" + f[8] + "\"}");
		}
		return items(items);
	}

	private static String items(List<String> fields) {
		StringBuilder json = new StringBuilder("{\"items\":[");
		for (int i = 0; i < fields.size(); i++) {
			json.append(i == 0 ? "" : ",").append("{\"fields\":").append(fields.get(i)).append('}');
		}
		return json.append("]}").toString();
	}

	private static void reply(HttpExchange exchange, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
