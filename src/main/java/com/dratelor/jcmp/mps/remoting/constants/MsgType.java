/*
 * Maps each message type to the one-byte code carried in a message's type field. Codes 1 to 3 go
 * up from the SDK, codes 0x51 to 0x53 come down from the service, and 0x54 marks unknown.
 * Processors dispatch by comparing getVal() with the received type byte.
 */
package com.dratelor.jcmp.mps.remoting.constants;

/**
 * @description : 消息类型
 */
public enum MsgType {
    /**
     * 鉴权消息上行
     */
    AUTH_UP((byte) 1, " 身份上行（SDK 请求 服务）"),
    /**
     * 心跳上行
     */
    HEAT_UP((byte) 2, "心跳上行（SDK 请求 服务）"),
    /**
     * 消息上行
     */
    MSG_UP((byte) 3, "消息上行（SDK 请求 服务）"),
    /**
     * 鉴权消息下行
     */
    AUTH_DOWN((byte) 0x51, "身份下行（服务 请求SDK）"),
    /**
     * 心跳下行
     */
    HEAT_DOWN((byte) 0X52, "心跳下行（服务 请求SDK）"),
    /**
     * 消息下行
     */
    MSG_DOWN((byte) 0X53, " 消息下行（服务 请求SDK）"),
    /**
     * 未知
     */
    UNKNOWN((byte) 0X54, " 未知");


    MsgType(byte val, String desc) {
        this.val = val;
        this.desc = desc;
    }

    MsgType(byte val) {
        this.val = val;
    }

    private final byte val;
    private String desc;

    public byte getVal() {
        return this.val;
    }
}
