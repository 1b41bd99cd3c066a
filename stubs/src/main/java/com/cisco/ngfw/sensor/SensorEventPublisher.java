// Stand-in for the sensor's ZeroMQ event publisher: pushes the blocks of a block file, one message each.
package com.cisco.ngfw.sensor;

import com.cisco.smx.common.util.CommandLineOptionParser;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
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
		try (ZContext context = new ZContext()) {
			ZMQ.Socket socket = context.createSocket(SocketType.PUSH);
			socket.setLinger(10000);
			socket.bind(options.getProperty("endpoint"));
			int sent = 0;
			for (int i = 0; i < count; i++) {
				sent += publish(options.getProperty("datafile"), socket);
			}
			System.out.println("Sent " + sent + " blocks to " + options.getProperty("endpoint"));
		}
	}

	/** Sends each block of the file; PUSH waits until a receiver is connected. */
	private static int publish(String file, ZMQ.Socket socket) throws IOException {
		int sent = 0;
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			while (true) {
				int blockType;
				try {
					blockType = in.readInt();
				} catch (EOFException e) {
					return sent;
				}
				int length = in.readInt();
				byte[] block = new byte[8 + length];
				ByteBuffer.wrap(block).putInt(blockType).putInt(length);
				in.readFully(block, 8, length);
				socket.send(block, 0);
				sent++;
			}
		}
	}
}
