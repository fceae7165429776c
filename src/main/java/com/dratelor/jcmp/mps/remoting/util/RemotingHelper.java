/*
 * Netty helpers that turn a channel's or socket's remote address into a plain ip:port string for
 * logs, close a channel and log whether closing succeeded, and decide whether the epoll transport
 * can be used.
 */
package com.dratelor.jcmp.mps.remoting.util;

import io.netty.channel.Channel;
import io.netty.channel.epoll.Epoll;

import java.net.SocketAddress;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description : 通信辅助方法
 */
public class RemotingHelper {
    private static final Logger log = LoggerFactory.getLogger(RemotingHelper.class);

    public static String parseChannelRemoteAddr(Channel channel) {
        // A null channel or address gives an empty string rather than an exception.
        if (null == channel) {
            return "";
        }
        return parseSocketAddressAddr(channel.remoteAddress());
    }

    /**
     * 去掉InetSocketAddress.toString()开头的"主机名/"，只保留ip:port
     */
    public static String parseSocketAddressAddr(SocketAddress socketAddress) {
        if (null == socketAddress) {
            return "";
        }
        String addr = socketAddress.toString();
        int index = addr.lastIndexOf('/');
        return index < 0 ? addr : addr.substring(index + 1);
    }

    public static void closeChannel(Channel channel) {
        // Read before closing, so the listener logs the address captured while the channel was
        // still open.
        final String remoteAddr = parseChannelRemoteAddr(channel);
        channel.close().addListener(future -> log.info("closeChannel: close the connection to remote address[{}] result: {}",
                remoteAddr, future.isSuccess()));
    }

    /**
     * 仅在Linux且Netty的epoll可用时使用epoll，其余情况使用NIO
     */
    public static boolean usingEpoll() {
        // False on any system whose name lacks "linux", and on Linux when Netty reports epoll
        // unavailable.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("linux") && Epoll.isAvailable();
    }
}
