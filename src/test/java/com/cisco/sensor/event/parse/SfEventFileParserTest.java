/*
 * A connection block followed by a copy cut 3 bytes short must make readFile throw
 * InvalidDataFormatException naming the expected body length. The same file rewritten with only
 * the whole block reads as exactly one block.
 */
package com.cisco.sensor.event.parse;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SfEventFileParserTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void blockCutShortIsAnError() throws Exception {
    byte[] block = BlockBytes.connection(210, 2, 1005);
    File file = tmp.newFile();
    byte[] bytes = new byte[block.length * 2 - 3];
    System.arraycopy(block, 0, bytes, 0, block.length);
    System.arraycopy(block, 0, bytes, block.length, block.length - 3);
    Files.write(file.toPath(), bytes);
    try {
      new SfEventFileParser().readFile(file.getPath());
      fail("truncated block read");
    } catch (InvalidDataFormatException e) {
      // The expected count is the body length, which is the block length minus its 8-byte header.
      assertTrue(e.getMessage(), e.getMessage().contains("Expected " + (block.length - 8)));
    }

    Files.write(file.toPath(), block);
    assertEquals(1, new SfEventFileParser().readFile(file.getPath()).size());
  }
}
