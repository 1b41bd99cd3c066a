package com.cisco.sensor.event.capture;

import com.cisco.smx.common.util.LogUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.handler.codec.frame.FrameDecoder;

/**
 * This class extends the ChannelHandler that represents
 * the interaction between the driver and the engine.
 *
 */
public class SensorEvBlockFrameDecoder extends FrameDecoder {
	static final String _clazz = SensorEvBlockFrameDecoder.class.getName();
	
	static final int MAX_ACCEPTED_FRAME_SIZE = 128 * 1024;
	private List<byte[]> frames = new ArrayList<byte[]>();
	private String recordEvents = System.getProperty("recordSensorEvents");
	
	private static final String RECORD_EVENTS_YES = "YesPlease";
	
	@Override
	protected Object decode(ChannelHandlerContext ctx, Channel channel,
			ChannelBuffer buf) throws Exception {
		
		if (buf.readableBytes() < 8) {
			return null;
		}		
        //capture the index of reader so that we can reset it in case there are not enough
        //bytes to build our frame
        buf.markReaderIndex();
        boolean shouldReset=true;
        int blockType = -1;
        int blockDataLength = -1;
		try
		{
			blockType = buf.readInt();
			blockDataLength = buf.readInt();

			if ((blockDataLength > MAX_ACCEPTED_FRAME_SIZE) ||
					(blockDataLength < 0)) {
				LogUtil.error(_clazz, 
						"Illegal frame of size " + blockDataLength + ". blockType="  + blockType + 
						". Maximum allowed is " + MAX_ACCEPTED_FRAME_SIZE + " bytes. Disconnecting client.");
				buf.skipBytes(buf.readableBytes());
				channel.close();
				shouldReset = false; 
				return null;
			}


			if (buf.readableBytes() < blockDataLength) {
				//frame length without header (8 bytes) not available
				return null;
			}

			//we've confirmed frame length is available
			//reset reader-index to the marked position
			buf.resetReaderIndex();
			//create channel buffer copy of one frame from buffer (length includes 8-byte header)

			ChannelBuffer frame= buf.readBytes(blockDataLength+8);
			shouldReset=false;
			if(recordEvents!=null && RECORD_EVENTS_YES.equalsIgnoreCase(recordEvents)){
				writeEventsToFile(frame);
			}
			return frame;
		}
		catch(Exception e )
		{
			LogUtil.error(_clazz, "Got Exception, blockType=" + blockType + ", blockDataLength=" + blockDataLength, e);
			throw e;
		}
		finally
		{
			if (shouldReset) {
				buf.resetReaderIndex();
			}

		}
	}
	
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
		LogUtil.error(_clazz, "Got exception while processing event block.", e.getCause());		
	}
	
	/**
	 * Buffers the frame and, once FRAME_SIZE frames (default 10) are collected,
	 * appends them to the file named by RECORDED_FILE_LOCATION.
	 */
	private void writeEventsToFile(ChannelBuffer frame) {

		synchronized(frames) {
			
		frames.add(frame.array());
		int frameSize = 10;
		try{
			frameSize = Integer.parseInt(System.getProperty("FRAME_SIZE"));
		}catch(NumberFormatException e){}
		if(frames.size()>=frameSize){
			
			String filename = System.getProperty("RECORDED_FILE_LOCATION");
			BufferedOutputStream bos = null;
			FileOutputStream fos = null;
			boolean isWriteSuccessful=false;
			try{
				fos = new FileOutputStream(new File(filename),true /* append */);
				bos = new BufferedOutputStream(fos);
				for(byte[] frameToBeWritten:frames){
					bos.write(frameToBeWritten);
				}
                                isWriteSuccessful=true;
				LogUtil.debug(_clazz, "Successfully wrote event data to file");
			}catch(Exception ioe){
				 LogUtil.error(_clazz, "Could not record events "+ioe.getMessage());
			}
			finally{
				try {
					if (bos != null) {
						bos.close();
					}
					if (fos != null) {
						fos.close();
					}
                                      if(isWriteSuccessful){
				         frames.clear();
                                      }
				} catch (IOException e) {
				}
			}
		  }
		}
	}
}
