/*
 * Each test gets a capture server on a fresh port, started before it and stopped after it. Blocks
 * built by BlockBytes are written over plain sockets, and the decoded events are taken from the
 * server's queue and identified by their signature field. The tests also check that an oversize
 * frame drops only its own connection, that an SSL-enabled server puts its SslHandler first in the
 * pipeline, that frames are appended to a file when recording is switched on through system
 * properties, and that the ZeroMQ receiver parses a pushed block.
 */
package com.cisco.sensor.event.capture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cisco.sensor.event.parse.BlockBytes;
import com.cisco.sensor.event.parse.SensorEventReceiver;
import com.cisco.smx.eventing.common.ratelimit.BlockingTokenBucket;
import com.cisco.smx.eventing.event.Event;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.embedder.DecoderEmbedder;
import org.jboss.netty.handler.ssl.SslHandler;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

/** Capture of sensor event blocks over TCP (frame and data decoders in the server) and ZeroMQ. */
public class EventCaptureTest {
	private SensorEventCaptureServer server;
	private int port;

	/**
	 * Binding port 0 makes the OS pick an unused port; the socket is closed at once so the capture
	 * server or ZeroMQ endpoint can bind that number.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Before
	public void startServer() throws Exception {
		port = freePort();
		server = new SensorEventCaptureServer("TestCaptureServer", port, 100);
		server.setBlockingTokenBucket(new BlockingTokenBucket(1000));
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * queue.poll returns null on timeout, so a missing event fails here with an exception rather
	 * than a failed assertion.
	 */
	private long signatureOf(Event event) {
		return (Long) event.getField(EvFieldCatalog.getInstance().getEvFieldDefByName("SF_Signature_Id").getId()).getValue();
	}

	@Test
	public void blocksSentInPiecesBecomeQueuedEvents() throws Exception {
		byte[] first = BlockBytes.intrusion(2001);
		// The copy is padded with zeros up to twice the first block's length and the second block
		// then fills that half. This relies on both intrusion blocks having the same length, which
		// holds because only the fixed-width signature differs.
		byte[] both = Arrays.copyOf(first, first.length * 2);
		System.arraycopy(BlockBytes.intrusion(2002), 0, both, first.length, first.length);
		try (Socket s = new Socket("127.0.0.1", port)) {
			OutputStream out = s.getOutputStream();
			// The first 50 bytes cut the first block inside its body, after the 8-byte header. The
			// pause lets the server take in that partial frame, so the decoder has to hold it
			// until the rest arrives.
			out.write(both, 0, 50);
			out.flush();
			Thread.sleep(100);
			out.write(both, 50, both.length - 50);
			out.flush();
			// The blocks must come out whole and in the order they were sent, even though the
			// write boundaries split them.
			assertEquals(2001L, signatureOf(server.getQueue().poll(5, TimeUnit.SECONDS)));
			assertEquals(2002L, signatureOf(server.getQueue().poll(5, TimeUnit.SECONDS)));
		}
	}

	@Test
	public void oversizeFrameClosesOnlyThatConnection() throws Exception {
		try (Socket bad = new Socket("127.0.0.1", port)) {
			// The 16 bytes are block type 400 and a declared length one byte past 128 KiB,
			// followed by zeros. The test expects the decoder to refuse this frame.
			bad.getOutputStream().write(ByteBuffer.allocate(16).putInt(400).putInt(128 * 1024 + 1).array());
			bad.setSoTimeout(5000);
			InputStream in = bad.getInputStream();
			// A read of -1 means the server closed the connection. The timeout makes a server that
			// keeps the connection open fail the test instead of hanging it.
			assertEquals(-1, in.read());
		}
		// A new connection must still be decoded, which shows the bad frame closed only its own
		// channel.
		try (Socket good = new Socket("127.0.0.1", port)) {
			good.getOutputStream().write(BlockBytes.intrusion(2003));
			assertEquals(2003L, signatureOf(server.getQueue().poll(5, TimeUnit.SECONDS)));
		}
	}

	@Test
	public void sslEnabledServerDecryptsBeforeDecoding() throws Exception {
		final SSLContext context = SSLContext.getDefault();
		// This server is never started; it only builds its pipeline, so its port of 0 is never
		// bound.
		SensorEventCaptureServer ssl = new SensorEventCaptureServer("SslCaptureServer", 0, 1) {
			@Override
			public boolean isSslEnabled() {
				return true;
			}

			@Override
			public SSLContext getSslContextFactory() {
				return context;
			}
		};
		// SslHandler must come first so that bytes are decrypted before the frame decoder sees
		// them.
		assertTrue(ssl.getChannelPipelineFactory().getPipeline().getFirst() instanceof SslHandler);
	}

	@Test
	public void recordedFramesAreAppendedToTheFile() throws Exception {
		File file = File.createTempFile("recorded", ".data");
		// The properties are set before the decoder is created and cleared in finally, so later
		// tests do not record.
		System.setProperty("recordSensorEvents", "YesPlease");
		System.setProperty("FRAME_SIZE", "2");
		System.setProperty("RECORDED_FILE_LOCATION", file.getPath());
		try {
			DecoderEmbedder<Object> decoder = new DecoderEmbedder<Object>(new SensorEvBlockFrameDecoder());
			byte[] a = BlockBytes.intrusion(1);
			byte[] b = BlockBytes.intrusion(2);
			// Both blocks arrive in one buffer, so the decoder must split them itself.
			decoder.offer(ChannelBuffers.wrappedBuffer(a, b));
			byte[] both = Arrays.copyOf(a, a.length * 2);
			System.arraycopy(b, 0, both, a.length, b.length);
			// With FRAME_SIZE at 2 and two blocks offered, the file must hold exactly both blocks,
			// in the order they were offered.
			assertArrayEquals(both, Files.readAllBytes(file.toPath()));
		} finally {
			System.clearProperty("recordSensorEvents");
			System.clearProperty("FRAME_SIZE");
			System.clearProperty("RECORDED_FILE_LOCATION");
			file.delete();
		}
	}

	@Test
	public void receiverParsesPushedBlock() throws Exception {
		String endpoint = "tcp://127.0.0.1:" + freePort();
		try (ZContext context = new ZContext()) {
			// Connected before the bind: jeromq at times stalls a connection made to a bound port at once.
			SensorEventReceiver receiver = new SensorEventReceiver(endpoint);
			// The receiver is disconnected in finally so its socket does not outlive the ZContext.
			receiver.connect();
			ZMQ.Socket push = context.createSocket(SocketType.PUSH);
			push.bind(endpoint);
			try {
				push.send(BlockBytes.intrusion(2004), 0);
				Event event = receiver.getNextEvent();
				assertNotNull(event);
				assertEquals(2004L, signatureOf(event));
			} finally {
				receiver.disconnect();
			}
		}
	}
}
