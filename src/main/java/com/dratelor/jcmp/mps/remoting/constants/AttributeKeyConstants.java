/*
 * Keeps per-channel state as Netty channel attributes under three named keys: terminal id, app id
 * and message sequence id. AttributeKey.valueOf returns the same key for the same name, so every
 * helper call reaches the same attribute. The sid attribute only ever moves upward.
 * getChannelSidAndAdd combines the read and the update to produce the next outgoing sid.
 */
package com.dratelor.jcmp.mps.remoting.constants;

import com.dratelor.jcmp.mps.remoting.protocol.MsgCommand;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.Attribute;
import io.netty.util.AttributeKey;

import java.util.Objects;

public class AttributeKeyConstants {

    /**
     * 设置消息流水
     */
    private static final String SID_ATTR = "sid";
    /**
     * AttributeKey终端ID
     */
    private static final String CHANNEL_TERMINAL_ID_ATTR = "terminalId";
    private static final String APPID_ATTR = "appid";


    public static AttributeKey<String> appIdKey() {
        return AttributeKey.valueOf(APPID_ATTR);
    }
    public static AttributeKey<String> terminalIdKey() {
        return AttributeKey.valueOf(CHANNEL_TERMINAL_ID_ATTR);
    }


    /**
     * 缓存终端信息并设置终端ID属性
     *
     * @param terminalId 终端id
     * @param ctx        上下文
     */
    public static void cacheTerminalIdAndSetAttr(String appId, String terminalId, ChannelHandlerContext ctx) {
        // A null context stores nothing.
        if (ctx != null) {
            AttributeKey<String> key = AttributeKeyConstants.terminalIdKey();
            ctx.channel().attr(key).set(terminalId);
            // The appId is written only when it is non-empty, so passing null, as the client auth
            // path does, keeps any earlier value.
            if(Objects.nonNull(appId) && appId.length() > 0) {

                ctx.channel().attr(AttributeKeyConstants.appIdKey()).set(appId);
            }
        }
    }

    /**
     * 通过通道channel获取终端ID
     *
     * @param channel 通道
     * @return : String
     */
    public static String getTerminalId(Channel channel) {
        if (Objects.isNull(channel)) {
            return null;
        }

        AttributeKey<String> key = AttributeKeyConstants.terminalIdKey();
        // Checking hasAttr first avoids creating an empty attribute just to read it, because
        // channel.attr creates one when it is absent.
        if (channel.hasAttr(key)) {
            if (channel.attr(key).get() != null) {

                return channel.attr(key).get();
            }
        }

        return null;
    }

    /**
     * 通过通道channel获取AppId
     *
     * @param channel 通道
     * @return : String
     */
    public static String getAppId(Channel channel) {
        if (Objects.isNull(channel)) {
            return null;
        }
        AttributeKey<String> key = AttributeKeyConstants.appIdKey();
        // Same lookup as getTerminalId, but using the appid key.
        if (channel.hasAttr(key)) {
            if (channel.attr(key).get() != null) {
                return channel.attr(key).get();
            }
        }
        return null;
    }

    /**
     * 更新Channel Sid属性
     *
     * @param channel 通道
     * @param sid : sid
     */
    public static void updateChannelSid(Channel channel, int sid) {
        if (Objects.isNull(channel)) {
            return;
        }


        AttributeKey<Integer> key = AttributeKeyConstants.sidKey();
        Attribute<Integer> attribute = channel.attr(key);
        if (Objects.isNull(attribute) || Objects.isNull(attribute.get())) {
            channel.attr(key).set(sid);
        } else if (sid > attribute.get()) {
            channel.attr(key).set(sid);
        }
    }

    /**
     * 取消息流水sid+1并更新消息流水
     *
     * @param channel 通道
     * @return : Integer 消息流水
     */
    public static Integer getChannelSidAndAdd(Channel channel) {
        if (Objects.nonNull(channel)) {
            // With a stored 41, getChannelSid returns 42, the update writes 42 because it is
            // larger, and 42 is returned.
            Integer sid = getChannelSid(channel);
            updateChannelSid(channel, sid);
            return sid;
        }

        // Without a channel there is nowhere to store a sequence, so a fresh request id is
        // returned and nothing is recorded.
        return MsgCommand.createNewRequestId();
    }

    /**
     * 获取sid属性的AttributeKey
     *
     * @return :
     */
    private static AttributeKey<Integer> sidKey() {
        return AttributeKey.valueOf(SID_ATTR);
    }

    /**
     * 通过通道channel获取Sid
     *
     * @param channel 通道
     * @return : Integer 消息流水
     */
    private static Integer getChannelSid(Channel channel) {
        // The fresh id is generated on every call but is returned only when the channel has no
        // stored sid.
        Integer sid = MsgCommand.createNewRequestId();

        AttributeKey<Integer> key = AttributeKeyConstants.sidKey();
        Attribute<Integer> attribute = channel.attr(key);

        if (Objects.isNull(attribute) || Objects.isNull(attribute.get())) {
            return sid;
        }

        sid = attribute.get();

        // The stored value is incremented here; writing it back is left to the caller.
        return sid + 1;
    }
}
