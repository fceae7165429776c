/*
 * Holds the timing and retry limits NettyClient uses, with defaults that the setters may change
 * before start.
 */
package com.dratelor.jcmp.mps.remoting.netty;

/**
 * Netty客户端配置类
 *
 */
public class NettyClientConfig {

    /**
     * 心跳间隔（秒）
     */
    private int heartbeatIntervalSeconds = 30;

    /**
     * 重连间隔（秒）
     */
    private long reconnectIntervalSeconds = 10;

    /**
     * 获取服务器地址方法的循环获取频率（ms）
     */
    private Long requestServerAddressIdleMillSeconds = 100L;
    /**
     * 获取服务器地址方法的循环获取重试最大次数
     */
    private Long requestServerAddressLoopMaxRetryTimes = 100000L;

    /**
     * 获取token方法的循环获取频率（s）
     */
    private Long requestTokenIdleSeconds = 1L;
    /**
     * 获取token方法的循环获取重试最大次数
     */
    private Long requestTokenMaxRetryTimes = 100L;


    /**
     * Used as the all-idle seconds of each channel's IdleStateHandler: with 30, a channel that has
     * no reads or writes for 30 s sends a heartbeat.
     */
    public int getHeartbeatIntervalSeconds() {
        return heartbeatIntervalSeconds;
    }

    public void setHeartbeatIntervalSeconds(int heartbeatIntervalSeconds) {
        this.heartbeatIntervalSeconds = heartbeatIntervalSeconds;
    }

    /**
     * Delay before a retry from connect's failure listener, and before the delayed attempt in
     * reconnect.
     */
    public long getReconnectIntervalSeconds() {
        return reconnectIntervalSeconds;
    }

    public void setReconnectIntervalSeconds(long reconnectIntervalSeconds) {
        this.reconnectIntervalSeconds = reconnectIntervalSeconds;
    }

    /**
     * Sleep between address lookup rounds. It must be non-null, because it is unboxed for the
     * sleep.
     */
    public Long getRequestServerAddressIdleMillSeconds() {
        return requestServerAddressIdleMillSeconds;
    }

    public void setRequestServerAddressIdleMillSeconds(Long requestServerAddressIdleMillSeconds) {
        this.requestServerAddressIdleMillSeconds = requestServerAddressIdleMillSeconds;
    }

    /**
     * Must be non-null. Zero or a negative value skips the lookup rounds, so only the final probe
     * runs.
     */
    public Long getRequestServerAddressLoopMaxRetryTimes() {
        return requestServerAddressLoopMaxRetryTimes;
    }

    public void setRequestServerAddressLoopMaxRetryTimes(Long requestServerAddressLoopMaxRetryTimes) {
        this.requestServerAddressLoopMaxRetryTimes = requestServerAddressLoopMaxRetryTimes;
    }

    public Long getRequestTokenIdleSeconds() {
        return requestTokenIdleSeconds;
    }

    public void setRequestTokenIdleSeconds(Long requestTokenIdleSeconds) {
        this.requestTokenIdleSeconds = requestTokenIdleSeconds;
    }

    public Long getRequestTokenMaxRetryTimes() {
        return requestTokenMaxRetryTimes;
    }

    public void setRequestTokenMaxRetryTimes(Long requestTokenMaxRetryTimes) {
        this.requestTokenMaxRetryTimes = requestTokenMaxRetryTimes;
    }
}
