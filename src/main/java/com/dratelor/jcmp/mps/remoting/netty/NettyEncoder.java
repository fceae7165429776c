/*
 * Writes each MsgCommand as the frame NettyDecoder parses: a version byte, a 4-byte sid, a type
 * byte, a 4-byte body length, then the UTF-8 body.
 */
package com.dratelor.jcmp.mps.remoting.netty;

import com.dratelor.jcmp.mps.remoting.protocol.MsgCommand;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

/**
 * 编码
 *
 **/
public class NettyEncoder extends MessageToByteEncoder<MsgCommand> {

	/**
	 * The length is patched in after the body because the UTF-8 byte count is known only then; for
	 * example, a body "中" gives a length of 3, not 1.
	 */
	@Override
	protected void encode(ChannelHandlerContext channelHandlerContext, MsgCommand msg, ByteBuf byteBuf) throws Exception {
		// 写入版本
		byteBuf.writeByte(msg.getVer());
		// 写入消息标识
		byteBuf.writeInt(msg.getSid());
		// 写入类型
		byteBuf.writeByte(msg.getType());
		// 记录长度字段的写入位置
		int lengthIndex = byteBuf.writerIndex();
		// 先写入0作为占位，这里的数值需要对应长度字段的总字节个数
		byteBuf.writeInt(0);

		// 写入内容
		int bodyLength = ByteBufUtil.writeUtf8(byteBuf, msg.getBody());
		// 重置长度字段的值
		byteBuf.setInt(lengthIndex, bodyLength);
	}
}
