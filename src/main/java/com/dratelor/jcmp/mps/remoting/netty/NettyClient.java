/*
 * Keeps one TLS socket connection to a push server alive. start builds the Bootstrap pipeline
 * (SSL, idle heartbeat, framing codec, connection manager, message dispatch) and then calls
 * connect. Before each attempt, a reachable server address must be cached: the cached one is
 * probed with a plain socket and, when needed, a new one is fetched over HTTP using appId and
 * imei, which can block for a long time or throw. Failed attempts from connect are rescheduled on
 * the event loop, and NettyClientManageHandler calls connect or reconnect again when the channel
 * goes inactive.
 */
package com.dratelor.jcmp.mps.remoting.netty;

import com.alibaba.fastjson.JSONObject;
import com.dratelor.jcmp.mps.remoting.ChannelEventProcessor;
import com.dratelor.jcmp.mps.remoting.MsgProcessor;
import com.dratelor.jcmp.mps.remoting.dto.ServerAddressDto;
import com.dratelor.jcmp.mps.remoting.util.HttpUtils;
import com.dratelor.jcmp.mps.remoting.util.RemotingHelper;
import com.dratelor.jcmp.mps.remoting.util.SslContextFactory;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollSocketChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.timeout.IdleStateHandler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLEngine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Netty客户端
 *
 **/
public class NettyClient {

	private static final Logger log = LoggerFactory.getLogger(NettyClient.class);

	/**
	 * Decided once, when the class loads; it selects both the event loop group and the channel
	 * class, so the two always match.
	 */
	private static final boolean USE_EPOLL = RemotingHelper.usingEpoll();

	private final NettyClientConfig nettyClientConfig;

	private final MsgProcessor msgProcessor;

	private final ChannelEventProcessor channelEventProcessor;

	private final Bootstrap bootstrap = new Bootstrap();

	/**
	 * Self reference handed to each NettyClientManageHandler so it can call connect or reconnect.
	 */
	private final NettyClient nettyClient;

	private ServerAddressDto serverAddressDto;

	private MpsConfig mpsConfig;

	public NettyClient(NettyClientConfig nettyClientConfig, MsgProcessor msgProcessor, ChannelEventProcessor channelEventProcessor, MpsConfig config) {
		this.nettyClientConfig = nettyClientConfig;
		this.msgProcessor = msgProcessor;
		this.channelEventProcessor = channelEventProcessor;
		this.nettyClient = this;
		this.mpsConfig = config;
	}

	/**
	 * Must run before connect, because it configures the Bootstrap that doConnect uses. Each call
	 * creates a new event loop group.
	 */
	public void start() {
		// 初始化Netty客户端
		this.bootstrap
			.group(USE_EPOLL ? new EpollEventLoopGroup() : new NioEventLoopGroup())			// 支持多个NIO线程处理客户端
			.channel(USE_EPOLL ? EpollSocketChannel.class : NioSocketChannel.class)          // 为客户端Socket通道建立数据读写操作绑定
			.option(ChannelOption.TCP_NODELAY, true)								        // 禁止使用Nagle算法，避免消息延时	
			.option(ChannelOption.SO_KEEPALIVE, true)										// 开启TCP保活
			.handler(new ChannelInitializer<SocketChannel>() {
				@Override
				protected void initChannel(SocketChannel ch) throws Exception {
					// Each channel gets a fresh client-mode SSL engine built from the config's
					// certificate path and passwords; it sits first, so later handlers see plain
					// data.
					SSLEngine engine = SslContextFactory.getClientContext(mpsConfig.getCertificatePath(), mpsConfig.getCertificatePath(),mpsConfig.getStorePassword(), mpsConfig.getKeyPassword()).createSSLEngine();
					engine.setUseClientMode(true);
					ch.pipeline().addLast("ssl", new SslHandler(engine))
						.addLast(new IdleStateHandler(0, 0, nettyClientConfig.getHeartbeatIntervalSeconds()))     // 心跳机制
						.addLast(new NettyEncoder(), new NettyDecoder())                                           // 粘包/拆包处理
						.addLast("manageHandler", new NettyClientManageHandler(nettyClient, channelEventProcessor, nettyClientConfig))					   // 连接管理
						.addLast("messageHandler", new NettyClientMsgHandler(msgProcessor));					   // 消息分发
				}
			});
		log.info("Netty client started");

		// 发起连接
		this.connect();
	}

	/**
	 * Returns at once and leaves the outcome to the listener. On failure it schedules itself again
	 * after reconnectIntervalSeconds on that channel's event loop, so with the default of 10 it
	 * retries every 10 s until an attempt succeeds. If ensureAddress throws, no future exists and
	 * no retry is scheduled.
	 */
	public void connect() {
		ChannelFuture f = doConnect();

		// 连接失败后自动重连
		f.addListener((ChannelFutureListener) future -> {
			if (!future.isSuccess()) {
				log.warn("{}:{} connection failed, will retry later.", serverAddressDto.getIp(), serverAddressDto.getPort());
				
				future.channel().eventLoop().schedule(this::connect,
									nettyClientConfig.getReconnectIntervalSeconds(), TimeUnit.SECONDS); 
			}
		});
	}

	/**
	 * Used after an auth failure: it waits reconnectIntervalSeconds, then calls doConnect
	 * directly, so no failure listener is attached to that attempt.
	 */
	public void reconnect(ChannelHandlerContext ctx) {
		ctx.channel().eventLoop().schedule(this::doConnect,
								nettyClientConfig.getReconnectIntervalSeconds(), TimeUnit.SECONDS); 
	}

	/**
	 * 发起连接
	 * 
	 * @return ChannelFuture
	 */
	private ChannelFuture doConnect() {
		// Runs on the calling thread, which for scheduled attempts is an event loop thread, and
		// may block there on socket probes and sleeps.
		ensureAddress();
		return this.bootstrap.connect(serverAddressDto.getIp(), serverAddressDto.getPort());
	}

	private void ensureAddress() {
		// Each probe can take up to 1000 ms; a null cache skips the probe and goes straight to the
		// HTTP lookup.
		if (Objects.isNull(serverAddressDto) || !checkAddressReachable(serverAddressDto.getIp(), serverAddressDto.getPort(), 1000)) {
			log.warn("getServerAddress checkAddressReachable failed {}", serverAddressDto);
			loopGetServerAddress();
		}
	}


	/**
	 * Makes up to maxRetryTimes rounds and returns as soon as the cached address is reachable.
	 * Each round posts appId and imei and then sleeps requestServerAddressIdleMillSeconds if the
	 * address is still unreachable. With the defaults that is up to 100000 × 100 ms = 10000 s of
	 * sleep alone. It throws a RuntimeException if the loop runs out, or early when an interrupt
	 * ends the sleep; the interrupt flag is then kept.
	 */
	private void loopGetServerAddress() {
		int times = 0;
		long maxRetryTimes = this.nettyClientConfig.getRequestServerAddressLoopMaxRetryTimes();

		// Strips one trailing slash and writes the result back into the config, so the joined URL
		// has a single slash before v1.
		if(mpsConfig.getServerHost().endsWith("/")){
			mpsConfig.setServerHost(mpsConfig.getServerHost().substring(0,mpsConfig.getServerHost().length()-1));
		}

		for (int i = 0; i < maxRetryTimes; i++) {
			if (Objects.isNull(serverAddressDto) || !checkAddressReachable(serverAddressDto.getIp(), serverAddressDto.getPort(), 1000)) {
				// 获取服务器地址
				Map<String, Object> params = new HashMap<>(4);
				params.put("appId", mpsConfig.getAppId());
				params.put("imei", mpsConfig.getImei());
				// The reply is parsed as JSON. A non-null data field becomes the new
				// ServerAddressDto, while code 1033 without data ends the loop with an exception.
				String serverStr = HttpUtils.doPost(mpsConfig.getServerHost() + "/v1/api/device/message/getServer", JSONObject.toJSONString(params));
				if (Objects.nonNull(serverStr) && serverStr.length() > 0) {
					Map map = JSONObject.parseObject(serverStr, Map.class);
					if (Objects.nonNull(map)) {
						if (Objects.nonNull(map.get("data"))) {
							serverAddressDto = JSONObject.parseObject(JSONObject.toJSONString(map.get("data")), ServerAddressDto.class);
						} else if (Objects.equals(map.get("code"), 1033)) {
							throw new RuntimeException("loopGetServerAddress failed..." + JSONObject.toJSONString(map.get("msg")));
						}
					} else {
						log.debug("loopGetServerAddress times {} serverAddressDto {} serverStr {}", times, serverAddressDto, serverStr);
					}
				} else {
					log.debug("loopGetServerAddress times {} serverAddressDto {} serverStr is null", times, serverAddressDto);
				}
				times++;
				// Sleeps only when the newly fetched address still fails the probe, so a good
				// answer ends the loop in the next round without any delay.
				if (Objects.isNull(serverAddressDto) || !checkAddressReachable(serverAddressDto.getIp(), serverAddressDto.getPort(), 1000)) {
					try {
						TimeUnit.MILLISECONDS.sleep(nettyClientConfig.getRequestServerAddressIdleMillSeconds());
					} catch (InterruptedException e) {
						log.error("loopGetServerAddress InterruptedException .", e);
						Thread.currentThread().interrupt();
						break;
					}
				}
			} else {
				return;
			}
		}
		// Reached when the rounds run out or an interrupt breaks the loop; one last probe decides
		// between returning and throwing.
		if (Objects.isNull(serverAddressDto) || !checkAddressReachable(serverAddressDto.getIp(), serverAddressDto.getPort(), 1000)) {
			throw new RuntimeException("loopGetServerAddress failed...");
		}
	}


	/**
	 * Opens and closes a plain TCP socket without TLS. The result is true only when connect
	 * succeeds within timeout milliseconds and close does not fail, because the return in finally
	 * overrides reachable.
	 */
	private boolean checkAddressReachable(String address, int port, int timeout) {
		Socket socket = new Socket();
		boolean reachable;
		try {
			socket.connect(new InetSocketAddress(address, port), timeout);
			reachable = true;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				socket.close();
			} catch (IOException closeException) {
				return false;
			}
		}
		return reachable;
	}

}
