/*
 * Last inbound handler: it receives each decoded MsgCommand, logs it, and passes it with its
 * context to the MsgProcessor.
 */
package com.dratelor.jcmp.mps.remoting.netty;

import com.dratelor.jcmp.mps.remoting.MsgProcessor;
import com.dratelor.jcmp.mps.remoting.protocol.MsgCommand;
import com.dratelor.jcmp.mps.remoting.util.LoggerHelper;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消息接收
 *
 **/
public class NettyClientMsgHandler extends SimpleChannelInboundHandler<MsgCommand> {

	private static final Logger log = LoggerFactory.getLogger(NettyClientMsgHandler.class);

	/**
	 * 消息处理器
	 */
	private final MsgProcessor msgProcessor;

	public NettyClientMsgHandler(MsgProcessor msgProcessor) {
		this.msgProcessor = msgProcessor;
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, MsgCommand msg) throws Exception {

		LoggerHelper.printMsgFromLog(log, ctx, msg);

		// Runs on the channel's event loop, so a slow processor delays reads and heartbeats on
		// this channel.
		msgProcessor.processMessageReceived(ctx, msg);
	}

}
