package com.dratelor.jcmp.mps.remoting;

import io.netty.channel.ChannelHandlerContext;

/**
 * @description : Channel事件处理器
 */
public interface ChannelEventProcessor {

    /**
     * 连接激活时触发动作
     *
     * @param ctx   : 上下文
     */
    void onChannelActive(ChannelHandlerContext ctx);

    /**
     * 连接失效时触发动作
     *
     * @param ctx：上下文
     */
    void onChannelInactive(ChannelHandlerContext ctx);
}
