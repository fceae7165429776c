/*
 * Base for message processors that adds a shared reply helper. Subclasses implement
 * processMessageReceived and send their responses through sendMessage, which logs each outgoing
 * message and then writes and flushes it on the same context.
 */
package com.dratelor.jcmp.mps.remoting;

import com.dratelor.jcmp.mps.remoting.protocol.MsgCommand;
import com.dratelor.jcmp.mps.remoting.util.LoggerHelper;

import io.netty.channel.ChannelHandlerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @className ： AbstractMsgProcessor
 * @description : 必须实现抽象类中的processMessageReceived用于处理请求
 */


public abstract class AbstractMsgProcessor implements MsgProcessor{
    private static final Logger log = LoggerFactory.getLogger(AbstractMsgProcessor.class);

    /**
     * 发送事件
     *
     * @param ctx    : 上下文
     * @param msg    : 报文
     */
    protected void sendMessage(ChannelHandlerContext ctx, MsgCommand msg) {

        // A null context drops the message without logging it.
        if (null != ctx) {
            LoggerHelper.printMsgToLog(log, ctx, msg);
            ctx.writeAndFlush(msg);
        }
    }
}
