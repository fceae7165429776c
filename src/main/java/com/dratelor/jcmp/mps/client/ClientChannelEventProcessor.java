/*
 * Sends the client's authentication request as soon as a connection becomes active. The request
 * carries the configured app id, key, secret and imei as a JSON body. It is written straight to
 * the channel, and ClientMsgProcessor handles the server's AUTH_DOWN reply.
 */
package com.dratelor.jcmp.mps.client;

import com.dratelor.jcmp.mps.remoting.AbstractChannelEventProcessor;
import com.dratelor.jcmp.mps.remoting.constants.MsgType;
import com.dratelor.jcmp.mps.remoting.constants.ProtocolVersion;
import com.dratelor.jcmp.mps.remoting.netty.MpsConfig;
import com.dratelor.jcmp.mps.remoting.protocol.MsgCommand;
import com.dratelor.jcmp.mps.remoting.util.LoggerHelper;

import io.netty.channel.ChannelHandlerContext;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description : 客户端事件处理器
 */
class ClientChannelEventProcessor extends AbstractChannelEventProcessor {
    private static final Logger log = LoggerFactory.getLogger(ClientChannelEventProcessor.class);

    private final MpsConfig config;

    public ClientChannelEventProcessor(MpsConfig config) {
        this.config = config;
    }

    @Override
    public void onChannelActive(ChannelHandlerContext ctx) {
        Map<String, Object> content = new HashMap<>(3);
        // The sequence id comes from a fresh request id, not from the channel's stored sid
        // attribute, because nothing has been exchanged on a new channel yet.
        int sid = MsgCommand.createNewRequestId();
        content.put("appID", config.getAppId());
        content.put("appKey", config.getAppKey());
        content.put("appSecret", config.getAppSecret());
        content.put("imei", config.getImei());
        // Authentication is always sent as protocol V2 with type AUTH_UP.
        MsgCommand msgCommand = new MsgCommand(ProtocolVersion.V2.getVal(), sid, MsgType.AUTH_UP.getVal()
                , MsgCommand.jsonString(content));

        LoggerHelper.printMsgToLog(log, ctx, msgCommand);
        ctx.writeAndFlush(msgCommand);
    }
}
