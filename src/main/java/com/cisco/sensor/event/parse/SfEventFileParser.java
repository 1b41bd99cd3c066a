/*
 * Reads a file of consecutive blocks, each a 4-byte type, a 4-byte payload length and that many
 * payload bytes, into SfEventBlockData objects that hold the 8 header bytes plus the payload.
 * readFile calls readOneBlockData repeatedly until it returns null at end of input. The class can
 * also write a mock stats file in the same layout and join several files byte for byte into one.
 * main reads a file, prints each block's header values and passes each block to the shared
 * definition provider and block parser.
 */
package com.cisco.sensor.event.parse;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class SfEventFileParser {
	
    /**
     * Collects blocks in file order until readOneBlockData returns null at a clean end of input; a
     * format error propagates and no list is returned. Closing the FileInputStream in finally
     * releases the file on success and on failure.
     */
    public List<SfEventBlockData> readFile(String filePath) throws FileNotFoundException, InvalidDataFormatException, IOException {
        FileInputStream fis = new FileInputStream(new File(filePath));
        DataInputStream dis = new DataInputStream(fis);
        List<SfEventBlockData> blocks = new ArrayList<SfEventBlockData>();
        
        try {
            while (true) {
                SfEventBlockData blockData = readOneBlockData(dis);
                if (blockData == null) {
                    return blocks;
                }
                blocks.add(blockData);
            }
        } finally {
            fis.close();
        }
    }
    
    /**
     * Writes 40 blocks: ten blocks, with ids 1 to 10, for each of the four block types. Each block
     * is a type int, a length of 28, then seven ints (timestamp, record count 1, id and four
     * random values), and 7 × 4 = 28 matches the length written.
     */
    public void mockStatsEventData(String outputFile) throws IOException {
        FileOutputStream fos = null;
        DataOutputStream  dos = null;
        int[] blockTypes = {220, 230, 240, 250};
        
        try {
            fos = new FileOutputStream(new File(outputFile));
            dos = new DataOutputStream(fos);
            //header;
            
            ByteBuffer bb = ByteBuffer.allocate(4);
            // The length counts only the payload after the 8-byte type and length header, which is
            // what readOneBlockData expects.
            bb.putInt(28);
            byte[] lenBytes = bb.array();
            Random random = new Random();
            for (int btype : blockTypes) {
                // ByteBuffer writes big-endian by default, so each int goes out most significant
                // byte first.
                bb = ByteBuffer.allocate(4);
                bb.putInt(btype);
                byte[] bTypeBytes = bb.array();
                for (int id = 1; id <= 10; id++ ) {
                    dos.write(bTypeBytes);
                    dos.write(lenBytes);
                    
                    //ts;
                    Date now = new Date();
                    // Milliseconds divided by 1000 give whole seconds since the epoch, written as
                    // a 4-byte int.
                    int timeSecs = Integer.parseInt("" + (now.getTime()/1000));
                    bb = ByteBuffer.allocate(4);
                    bb.putInt(timeSecs);
                    dos.write(bb.array());
                    //write 1 record;
                    //recordCount;
                    bb = ByteBuffer.allocate(4);
                    bb.putInt(1);
                    dos.write(bb.array());
                    //id;
                    bb = ByteBuffer.allocate(4);
                    bb.putInt(id);
                    dos.write(bb.array());
                    //val01;
                    bb = ByteBuffer.allocate(4);
                    // nextInt(15) yields 0 to 14, so the value lies in 1 to 15; the next three
                    // values use 1 to 8, 1 to 110 and 1 to 80 in the same way.
                    bb.putInt(1 + random.nextInt(15));
                    dos.write(bb.array());
                    //val02;
                    bb = ByteBuffer.allocate(4);
                    bb.putInt(1 + random.nextInt(8));
                    dos.write(bb.array());
                    //val03;
                    bb = ByteBuffer.allocate(4);
                    bb.putInt(1 + random.nextInt(110));
                    dos.write(bb.array());
                    //val04;
                    bb = ByteBuffer.allocate(4);
                    bb.putInt(1 + random.nextInt(80));
                    dos.write(bb.array());
                }
            }

        } finally {
            
            // null when the output file could not be opened; that error is the one thrown
            if (dos != null) {
                try {
                    dos.flush();
                } finally {
                    dos.close();
                }
            }
        }
        
    }
    
    /**
     * Returns the header and payload of one block as a single byte array. It returns null only
     * when the stream is already at end before the type field. Any other short read or an
     * out-of-range length raises InvalidDataFormatException.
     */
    public SfEventBlockData readOneBlockData(DataInputStream dis)
            throws InvalidDataFormatException, IOException {
        /*
         * 'type': A 32-bit signed integer holding the type of the block
        'length': A 32-bit signed integer holding the length of the block data
         */
        byte[] typeBytes = new byte[4];
        int numBytesRead = dis.read(typeBytes);
        // A negative count means no byte of a new block exists, which is the normal end of the
        // file.
        if (numBytesRead < 0) {
            return null;
        }
        if (numBytesRead < 4) {
            throw new InvalidDataFormatException("in complete type field");
        }
        int blockType = NumberDecoder.getSignedInt32(typeBytes, 0, true);
        
        byte[] lengthBytes = new byte[4];
        numBytesRead = dis.read(lengthBytes);
        if (numBytesRead < 4) {
            throw new InvalidDataFormatException("in complete length field");
        }
        int dataLength = NumberDecoder.getSignedInt32(lengthBytes, 0, true);
        // Zero and negative lengths are rejected, and the upper bound keeps the 8 header bytes
        // plus the payload within the largest possible array size.
        if (dataLength <= 0 || dataLength > Integer.MAX_VALUE - 8) {
            throw new InvalidDataFormatException("Invalid length field: " + dataLength);
        }
        //read data
        byte[] buffer = new byte[Math.min(dataLength, 8192)];
        ByteArrayOutputStream dataOut = new ByteArrayOutputStream(buffer.length + 8);
        // The header goes first, so the block object receives the whole block as it appeared in
        // the file.
        dataOut.write(typeBytes);
        dataOut.write(lengthBytes);
        numBytesRead = 0;
        // read may return fewer bytes than requested, so the loop repeats until dataLength bytes
        // are collected. Each request is capped at the remaining count, so no byte of the next
        // block is consumed.
        while (numBytesRead < dataLength) {
            int n = dis.read(buffer, 0, Math.min(buffer.length, dataLength - numBytesRead));
            if (n < 0) {
                break;
            }
            dataOut.write(buffer, 0, n);
            numBytesRead += n;
        }
        // Reached when the stream ended early, for example a declared length of 28 with only 20
        // bytes left.
        if (numBytesRead < dataLength) {
            throw new InvalidDataFormatException("In complete block data length. Expected " + dataLength
                    + ", actual data length read: " + numBytesRead + ", blockType=" + blockType);
        }
        byte[] dataBytes = dataOut.toByteArray();
        
        return new SfEventBlockData(dataBytes);
    }

    
    public static void main(String[] args) throws Exception {
        SfEventFileParser fileParser = new SfEventFileParser();
		
        String[] allDataFile = {
        "/data/sfev/all-events.data"	
	    };
	    
	    /*
	     * parse event files
	     */
	    for (String filePath : allDataFile) {
	        System.out.println("Input file: " + filePath);
	        List<SfEventBlockData> blocks = fileParser.readFile(filePath);
	        System.out.println("    Number of blocks found: " + blocks.size());
    	    for (SfEventBlockData block : blocks) {
    	        System.out.println("        Block: type=" + block.getBlockType()
    	                + ", length=" + block.getDataByteCount()
    	                + ", number of data bytes=" + block.getDataWithHeaders().length);
    	        parseEventBlockData(block);
    	    }
	    }
    }
    
    /**
     * Writes the mock stats file first, so that it exists before it is joined with the other event
     * files, in array order, into one output.
     */
    public static void mainOld(String[] args) throws Exception {
        SfEventFileParser fileParser = new SfEventFileParser();
        
        fileParser.mockStatsEventData("/data/sfev/all_stats_new.data");
	    
	    String[] allFiles = {
	            "/data/sfev/all_stats_new.data",
	            "/data/sfev/conn-evlib.1395334963",
	            "/data/sfev/file-evlib.1395266611",
	            "/data/sfev/ips-evlib.1395266762"
	    };
	    fileParser.combineAllFiles(
	            allFiles,
	            "/data/sfev/all-events_new.dada");
	    
	}
    
    /**
     * Appends the raw bytes of each input file, in order, to the output in chunks of up to 300
     * bytes, without looking at block boundaries.
     */
    private void combineAllFiles(String[] filePaths, String outputFile) throws Exception{
        FileOutputStream fos = new FileOutputStream(new File(outputFile));
        DataOutputStream  dos = new DataOutputStream(fos);
        
        FileInputStream fis = null;
        try {
            for (String filePath : filePaths) {
                fis = new FileInputStream(new File(filePath));
                DataInputStream dis = new DataInputStream(fis);
                //read and write
                byte[] bytes = new byte[300];
                int len = 0;
                while (true) {
                    len = dis.read(bytes);
                    if (len <= 0) {
                        break;
                    }
                    dos.write(bytes, 0, len);
                    
                    // A short read is taken as the end of the current file, and copying moves on
                    // to the next one.
                    if (len < bytes.length) {
                        break;
                    }
                }
                dis.close();
            }
        } finally {
            fos.flush();
            fos.close();
            
            if (fis != null) {
                fis.close();
            }
        }
    }
    
    /**
     * Chooses the block definition by both the block type and the serial block type, parses the
     * block with it and prints the result.
     */
    private static void parseEventBlockData(SfEventBlockData blockData) throws Exception {
        SfEventDefProvider config = SfEventDefProvider.getInstance();
        int blockType = blockData.getBlockType();
        int serialBlockType = blockData.getSerialBlockType();
        SfDefEventBlock blockDef = config.getEventBlockDef(blockType, serialBlockType);
        EventBlockParseResult result = SfEventBlockDataParser.getInstance().parseEventBlockData(blockData, blockDef);
        System.out.println(result.toString());
    }
}
