/*
 * Second Netty decoding stage: it turns one framed byte block into a list of events and feeds the
 * events into the capture server's queue. decode wraps the frame bytes as block data, looks up a
 * definition by block type and serial block type, and parses the block with the field catalog. It
 * stamps each event with source id 1. Each event that gets a token from the server's rate limiter
 * is queued and counted in the component statistics. Frames with no definition, or whose parse
 * fails, yield null.
 */
package com.cisco.sensor.event.capture;

import com.cisco.sensor.event.parse.SfDefEventBlock;
import com.cisco.sensor.event.parse.SfEventBlockData;
import com.cisco.sensor.event.parse.SfEventBlockDataParser;
import com.cisco.sensor.event.parse.SfEventDefProvider;
import com.cisco.smx.common.util.LogUtil;
import com.cisco.smx.eventing.engine.stats.EvComponentStatistics;
import com.cisco.smx.eventing.engine.stats.EvStatistics;
import com.cisco.smx.eventing.event.Event;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneDecoder;

/**
 * This is responsible for decoding the sensor event message.
 *
 */
public class SensorEvBlockDataDecoder extends OneToOneDecoder {
	protected static final String clazz = SensorEvBlockDataDecoder.class.getName();

	// block types for which a missing definition is reported as an error
	private static final Set<Integer> validBlockTypes = new HashSet<Integer>(Arrays.asList(
			new Integer[] {200, 210, 400, 500, 502}));


	private SensorEventCaptureServer server = null;

	private EvComponentStatistics evComponentStatistics = null;
	
	public SensorEvBlockDataDecoder(SensorEventCaptureServer server) {
		this.server = server;
		// Statistics are fetched once per decoder, so the server must already provide an
		// EvComponentStatistics instance when the pipeline is built.
		evComponentStatistics = (EvComponentStatistics)this.server.getStatistics(EvComponentStatistics.class);
	}
	
	@Override
	protected Object decode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
		ChannelBuffer buf = (ChannelBuffer) msg;
		// The frame buffer carries the 8-byte type-and-length header ahead of the data, so
		// SfEventBlockData receives the raw header as well.
		byte[] dataBytesWithHeaders = buf.array();
		SfEventBlockData blockData = new SfEventBlockData(dataBytesWithHeaders);
		SfDefEventBlock dataDef = SfEventDefProvider.getInstance().
				getEventBlockDef(blockData.getBlockType(), blockData.getSerialBlockType());
		if (dataDef == null) {
			int blockType = blockData.getBlockType();
			// Frames of other block types that lack a definition are dropped without logging. A
			// null result passes nothing further up the pipeline.
			if (SensorEvBlockDataDecoder.validBlockTypes.contains(blockType)) {
				LogUtil.error(SensorEvBlockDataDecoder.clazz,
						"Invalid data frame, blockType=" + blockData.getBlockType() + ", byteCount=" +
						blockData.getDataByteCount() + "serial block type=" + blockData.getSerialBlockType(), null);
			}
			return null;
		}
		List<Event> events = null;
		try {
			events = SfEventBlockDataParser.getInstance().parseEventBlockDataAsEvents(
					blockData, dataDef, EvFieldCatalog.getInstance());
		} catch(Exception e) {
			StringBuilder sb = new StringBuilder(e.getClass().getName());
			sb.append(":").append(e.getMessage()).
				append("; block-type=").append(blockData.getBlockType()).
				append(", serial-block-type in def=").append(dataDef.getSerialBlockType()).
				append(", serial-block-type in data=").append(blockData.getSerialBlockType());			
			LogUtil.error(SensorEvBlockDataDecoder.clazz, sb.toString(), e);
		}
		LogUtil.trace(SensorEvBlockDataDecoder.clazz, "Number of events generated from data-frame: " + ((events == null)? "NULL" : ("" + events.size())));
		if (events != null) {
			// the source id is set explicitly here; all events are assigned the default source
			for (Event event : events) {
				event.setEventSrcId(1L);
				// waitForToken blocks on the server's token bucket. When it returns false, the
				// event is neither queued nor counted, but it still stays in the returned list.
				if (this.server.waitForToken()) {
					this.server.getQueue().put(event);
					evComponentStatistics.setEventCountIn(EvStatistics.Op.ADD, 1L);
				}
			}
		}
		return events;		
	}
}
