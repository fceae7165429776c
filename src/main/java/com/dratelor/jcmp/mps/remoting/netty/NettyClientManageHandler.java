/*
 * Manages the channel's life in the pipeline: it logs connects and activation, turns a disconnect
 * into a new connection attempt through NettyClient, sends a heartbeat after idleness in both
 * directions, and closes the channel on any exception. Because closing fires channelInactive,
 * errors also lead to reconnection. The choice between an immediate and a delayed reconnect reads
 * the shared auth state in NettyClientContext.
 */
package com.dratelor.jcmp.mps.remoting.netty;

import com.dratelor.jcmp.mps.remoting.ChannelEventProcessor;
import com.dratelor.jcmp.mps.remoting.constants.AttributeKeyConstants;
import com.dratelor.jcmp.mps.remoting.constants.AuthState;
import com.dratelor.jcmp.mps.remoting.constants.MsgType;
import com.dratelor.jcmp.mps.remoting.constants.ProtocolVersion;
import com.dratelor.jcmp.mps.remoting.protocol.MsgCommand;
import com.dratelor.jcmp.mps.remoting.util.RemotingHelper;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 连接通道管理
 *
 **/
public class NettyClientManageHandler extends ChannelDuplexHandler {

	private static final Logger log = LoggerFactory.getLogger(NettyClientManageHandler.class);

	/**
	 * Netty客户端，用于断线重连
	 */
	private final NettyClient nettyClient;

	/**
	 * 通道事件处理器
	 */
	private final ChannelEventProcessor channelEventProcessor;

	public NettyClientManageHandler(NettyClient nettyClient, 
			ChannelEventProcessor channelEventProcessor, NettyClientConfig nettyClientConfig) {
		this.nettyClient = nettyClient;
		this.channelEventProcessor = channelEventProcessor;
	}

	@Override
	public void connect(ChannelHandlerContext ctx, SocketAddress remoteAddress, SocketAddress localAddress,
			ChannelPromise promise) throws Exception {

		final String remoteAddr = RemotingHelper.parseSocketAddressAddr(remoteAddress);
		log.info("{} terminalId {} is connecting.", remoteAddr, AttributeKeyConstants.getTerminalId(ctx.channel()));
		super.connect(ctx, remoteAddress, localAddress, promise);
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {

		final String remoteAddr = RemotingHelper.parseChannelRemoteAddr(ctx.channel());
		log.info("{} terminalId {} is connected.", remoteAddr, AttributeKeyConstants.getTerminalId(ctx.channel()));

		if (channelEventProcessor != null) {
			channelEventProcessor.onChannelActive(ctx);
		}
		super.channelActive(ctx);
	}

	/**
	 * The reconnect call comes first. Since connect may block in the address lookup,
	 * onChannelInactive runs only after that returns.
	 */
	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {

		final String remoteAddr = RemotingHelper.parseChannelRemoteAddr(ctx.channel());
		log.info("{} terminalId {} is disconnected.", remoteAddr, AttributeKeyConstants.getTerminalId(ctx.channel()));

		// 授权未失败时立即重连，否则延迟重连
		if (AuthState.FAILED != NettyClientContext.getAuthState()) {
			// connect probes the address and attaches its own retry listener.
			nettyClient.connect();
		} else {
			// After an auth failure, the new attempt waits reconnectIntervalSeconds.
			nettyClient.reconnect(ctx);
		}

		if (channelEventProcessor != null) {
			channelEventProcessor.onChannelInactive(ctx);
		}
		super.channelInactive(ctx);
	}

	/**
	 * With the default 30 s interval, IdleStateHandler raises ALL_IDLE after 30 s with no read or
	 * write, and writing the heartbeat restarts that timer.
	 */
	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {

		if (evt instanceof IdleStateEvent) {
			IdleStateEvent event = (IdleStateEvent) evt;
			// The pipeline passes zero for reader and writer idle, so ALL_IDLE is the only state
			// that arrives here.
			if (event.state().equals(IdleState.ALL_IDLE)) {
				// 读写空闲，发送心跳
				final String remoteAddr = RemotingHelper.parseChannelRemoteAddr(ctx.channel());

				// 组装心跳数据，内容为空
				Map<String, Object> content = new HashMap<>(2);
				//封装数据
				MsgCommand msgCommand = new MsgCommand(ProtocolVersion.V2.getVal(), AttributeKeyConstants.getChannelSidAndAdd(ctx.channel()) , MsgType.HEAT_UP.getVal(), MsgCommand.jsonString(content));
				// The heartbeat is sent with protocol V2, the HEAT_UP type, and a body that is the
				// JSON of an empty map.
				log.info("heat Msg to {} terminalId {}: type={}, body={}", remoteAddr, AttributeKeyConstants.getTerminalId(ctx.channel()), msgCommand.getType(), msgCommand.getBody());
				//将封装好的数据通过socket发送出去
				ctx.writeAndFlush(msgCommand);
			}
		}

		// The event is passed on in every case, whether or not a heartbeat was sent.
		ctx.fireUserEventTriggered(evt);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {

		final String remoteAddr = RemotingHelper.parseChannelRemoteAddr(ctx.channel());
		log.warn("Exception caught from {} terminalId {}, cause={}", remoteAddr, AttributeKeyConstants.getTerminalId(ctx.channel()), cause.getMessage());
		log.debug("Exception caught: ", cause);

		// super is not called, so the exception stops here; the close then triggers
		// channelInactive and its reconnect.
		RemotingHelper.closeChannel(ctx.channel());
	}
}
