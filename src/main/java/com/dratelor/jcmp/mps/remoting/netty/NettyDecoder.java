/*
 * Cuts the inbound byte stream into frames and turns each frame into a MsgCommand, reading the
 * same layout NettyEncoder writes.
 */
package com.dratelor.jcmp.mps.remoting.netty;

import com.dratelor.jcmp.mps.remoting.constants.AttributeKeyConstants;
import com.dratelor.jcmp.mps.remoting.protocol.MsgCommand;
import com.dratelor.jcmp.mps.remoting.util.LoggerHelper;
import com.dratelor.jcmp.mps.remoting.util.RemotingHelper;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消息解码器
 *
 **/
public class NettyDecoder extends LengthFieldBasedFrameDecoder {

	private static final Logger log = LoggerFactory.getLogger(NettyDecoder.class);

	private static final int MAX_FRAME_LENGTH = 2117632;

	public NettyDecoder() {
		// The length field sits at offset 6 (1 version byte, 4 sid bytes, 1 type byte), is 4 bytes
		// long and counts only the body. Nothing is stripped, so the frame keeps its header; a
		// 5-byte body makes a 15-byte frame.
		super(MAX_FRAME_LENGTH, 6, 4, 0, 0);
	}

	@Override
	protected Object decode(ChannelHandlerContext ctx, ByteBuf in) throws Exception {
		ByteBuf frame = null;
		try {
			// A frame longer than MAX_FRAME_LENGTH makes super throw; the catch below logs it and
			// returns null, so nothing is passed on.
			frame = (ByteBuf) super.decode(ctx, in);
			// null means the buffer does not yet hold a complete frame. At most
			// LoggerHelper.MSG_LOG_MAX_LENGTH bytes are logged.
			if (null == frame) {
				int length = in.readableBytes() > LoggerHelper.MSG_LOG_MAX_LENGTH ? LoggerHelper.MSG_LOG_MAX_LENGTH : in.readableBytes();
				log.debug("decode error terminalId {}, msg length {}, msg {}", AttributeKeyConstants.getTerminalId(ctx.channel()), in.readableBytes(), in.getCharSequence(0, length, Charset.defaultCharset()));
				return null;
			}

			byte ver = frame.readByte();
			int sid = frame.readInt();
			byte type = frame.readByte();
			int bodyLength = frame.readInt();
			// 读取内容数据
			byte[] bodyData = new byte[bodyLength];
			frame.readBytes(bodyData);
			String body = new String(bodyData, StandardCharsets.UTF_8);

			// 内容转换为 MsgCommand 数据对象
			return new MsgCommand(ver, sid, type, bodyLength, body);

		} catch (Exception e) {
			log.error("decode exception, ip: {} , terminalId {} ", RemotingHelper.parseChannelRemoteAddr(ctx.channel()), AttributeKeyConstants.getTerminalId(ctx.channel()), e);
			return null;
		} finally {
			if (frame != null) {
				// super.decode hands over a retained slice, which is released here on every path,
				// including after an exception.
				frame.release();
			}
		}

	}
}
