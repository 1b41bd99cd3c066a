// Stand-in for the sensor's ZeroMQ event publisher: pushes the blocks of a block file, one message each.
package com.cisco.ngfw.sensor;

import com.cisco.sensor.event.parse.SfEventBlockData;
import com.cisco.sensor.event.parse.SfEventFileParser;
import com.cisco.smx.common.util.CommandLineOptionParser;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

/**
 * Usage: {@code SensorEventPublisher --datafile=FILE --endpoint=ZMQ_ENDPOINT [--count=N]}. Binds a PUSH
 * socket to the endpoint the SensorEventReceiver connects to, waits for it, and sends each block
 * (8-byte type/length header and its data) of the file N times (default 1).
 */
public class SensorEventPublisher {

	public static void main(String[] args) throws Exception {
		Properties options;
		try {
			options = CommandLineOptionParser.parseArgs(args);
			CommandLineOptionParser.validateOptions(options, new Vector<String>(Arrays.asList("datafile", "endpoint", "count")));
			if (options.getProperty("datafile") == null || options.getProperty("endpoint") == null) {
				throw new CommandLineOptionParser.InvalidOption("--datafile and --endpoint are required");
			}
		} catch (CommandLineOptionParser.InvalidOption e) {
			System.err.println("Invalid option " + e.getMessage()
					+ "\nUsage: SensorEventPublisher --datafile=FILE --endpoint=ZMQ_ENDPOINT [--count=N]");
			System.exit(1);
			return;
		}
		int count = Integer.parseInt(options.getProperty("count", "1"));
		List<SfEventBlockData> blocks = new SfEventFileParser().readFile(options.getProperty("datafile"));
		try (ZContext context = new ZContext()) {
			ZMQ.Socket socket = context.createSocket(SocketType.PUSH);
			socket.setLinger(10000);
			socket.bind(options.getProperty("endpoint"));
			// PUSH waits until a receiver is connected
			for (int i = 0; i < count; i++) {
				for (SfEventBlockData block : blocks) {
					socket.send(block.getDataWithHeaders(), 0);
				}
			}
			System.out.println("Sent " + count * blocks.size() + " blocks to " + options.getProperty("endpoint"));
		}
	}
}
