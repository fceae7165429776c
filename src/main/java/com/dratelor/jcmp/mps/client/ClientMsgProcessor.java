/*
 * Dispatches each incoming message by its type byte. An auth reply sets the shared client auth
 * state and token. A message delivery goes to the configured handler and is answered with an
 * MSG_UP acknowledgement. The channel's sid attribute is updated before any dispatch. HEAT_DOWN
 * and unrecognised types are accepted and nothing else is done with them.
 */
package com.dratelor.jcmp.mps.client;

import com.dratelor.jcmp.mps.remoting.AbstractMsgProcessor;
import com.dratelor.jcmp.mps.remoting.constants.AttributeKeyConstants;
import com.dratelor.jcmp.mps.remoting.constants.AuthState;
import com.dratelor.jcmp.mps.remoting.constants.MsgBodyConstants;
import com.dratelor.jcmp.mps.remoting.constants.MsgType;
import com.dratelor.jcmp.mps.remoting.netty.MpsConfig;
import com.dratelor.jcmp.mps.remoting.netty.NettyClientContext;
import com.dratelor.jcmp.mps.remoting.protocol.MsgCommand;
import com.dratelor.jcmp.mps.remoting.util.RemotingHelper;

import io.netty.channel.ChannelHandlerContext;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description : 客户端报文处理器
 */
class ClientMsgProcessor extends AbstractMsgProcessor {
    private static final Logger log = LoggerFactory.getLogger(ClientMsgProcessor.class);
    private final MpsConfig config;

    public ClientMsgProcessor(MpsConfig config) {
        this.config = config;
    }

    @Override
    public void processMessageReceived(ChannelHandlerContext ctx, MsgCommand msg) throws Exception {
        // Runs for every message, whatever its type; updateChannelSid keeps the larger value, so a
        // stored 7 stays 7 when a message with sid 5 arrives.
        AttributeKeyConstants.updateChannelSid(ctx.channel(), msg.getSid());
        if (MsgType.AUTH_DOWN.getVal() == msg.getType()) {
            processAuthResponse(ctx, msg);
        } else if (MsgType.MSG_DOWN.getVal() == msg.getType()) {
            processAlarmRequest(ctx, msg);
        } else if (MsgType.HEAT_DOWN.getVal() == msg.getType()) {
        }
    }


    /**
     * A present, non-empty token counts as success. It is stored process-wide in
     * NettyClientContext and as the channel's terminalId attribute. The appId is passed as null,
     * so any appId attribute already on the channel is left as it is. A missing or empty token
     * sets FAILED and closes the channel.
     */
    private void processAuthResponse(ChannelHandlerContext ctx, MsgCommand msg) {
        Map<String, Object> bodyMap = MsgCommand.parseBody(msg.getBody());
        String token = (String) bodyMap.get("token");
        if (!Objects.isNull(token) && token.length() > 0) {
            NettyClientContext.setToken(token);
            AttributeKeyConstants.cacheTerminalIdAndSetAttr(null, token, ctx);
            NettyClientContext.setAuthState(AuthState.SUCCESS);
        } else {
            NettyClientContext.setAuthState(AuthState.FAILED);
            log.error("Auth failed, appKey or appSecret error.");
            RemotingHelper.closeChannel(ctx.channel());
        }
    }

    /**
     * The status starts as OK and is replaced by FAIL only if the handler throws. On failure the
     * exception message is added under "MSG".
     */
    private void processAlarmRequest(ChannelHandlerContext ctx, MsgCommand msg) {

        Map<String, Object> body = new HashMap<>(2);
        try {
            body.put("status", MsgBodyConstants.StatusEnum.OK.getStatus());
            config.getMsgHandler().handleMsg(msg.getBody());
        } catch (Exception e) {
            log.warn("Process message received error msg {}.", msg, e);
            body.put("status", MsgBodyConstants.StatusEnum.FAIL.getStatus());
            body.put("MSG", e.getMessage());
        }


        // The reply reuses the received version and sid; its type is then switched from the
        // incoming MSG_DOWN value to MSG_UP.
        MsgCommand resCommand = new MsgCommand(msg.getVer(), msg.getSid(), msg.getType(), MsgCommand.jsonString(body));
        resCommand.setType(MsgType.MSG_UP.getVal());

        // sendMessage logs and flushes the reply and drops it silently if ctx is null.
        sendMessage(ctx, resCommand);
    }
}
