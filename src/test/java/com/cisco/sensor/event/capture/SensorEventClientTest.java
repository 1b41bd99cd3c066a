/*
 * Writes a connection block followed by an intrusion block to a file and checks that
 * SensorEventSimpleClient splits the file into those two blocks. It then runs SensorEventClient on
 * a separate thread against a loopback listener, excluding block type 400, and checks that the
 * bytes received are only whole copies of the connection block.
 */
package com.cisco.sensor.event.capture;

import static org.junit.Assert.*;

import com.cisco.sensor.event.parse.BlockBytes;
import com.cisco.sensor.event.parse.SfEventBlockData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SensorEventClientTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void clientReadsBlocksAndSendsTheOnesNotExcluded() throws Exception {
    byte[] connection = BlockBytes.connection(210, 4, 1005);
    byte[] intrusion = BlockBytes.intrusion(2000);
    File file = tmp.newFile();
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(connection);
      out.write(intrusion);
    }
    List<SfEventBlockData> blocks = SensorEventSimpleClient.getEventBlocks(new java.io.FileInputStream(file));
    assertEquals(2, blocks.size());
    assertEquals(400, blocks.get(1).getBlockType());
    // getDataWithHeaders returns the block with its 8-byte type and length header, so it equals
    // the bytes that were written.
    assertArrayEquals(intrusion, blocks.get(1).getDataWithHeaders());

    // With a backlog of 1 on the loopback address, only this host can connect.
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      // If the client never connects, accept fails after 10 s instead of hanging.
      server.setSoTimeout(10000);
      Thread client = new Thread(() -> {
        try {
          SensorEventClient.main(new String[] {"--datafile=" + file, "--port=" + server.getLocalPort(),
              "--count=1", "--exclude=400"});
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      });
      client.start();
      ByteArrayOutputStream received = new ByteArrayOutputStream();
      try (Socket s = server.accept(); InputStream in = s.getInputStream()) {
        // transferTo reads until the client closes its socket, so the whole transfer is collected.
        in.transferTo(received);
      }
      // The join is bounded, so a client that hangs cannot stall the test.
      client.join(10000);
      byte[] bytes = received.toByteArray();
      // the count stops the sender once it passes; only the raw connection block is sent
      assertTrue(bytes.length > 0 && bytes.length % connection.length == 0);
      for (int i = 0; i < bytes.length; i += connection.length) {
        assertArrayEquals(connection, Arrays.copyOfRange(bytes, i, i + connection.length));
      }
    }
  }
}
