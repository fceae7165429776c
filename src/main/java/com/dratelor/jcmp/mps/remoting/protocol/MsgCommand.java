/*
 * Holds one protocol frame in memory: version, sid, type, body and the body's UTF-8 byte length.
 * The four-argument constructor works the length out from the body itself, while the five-argument
 * one takes a length already known, such as one read from the wire. Static helpers hand out
 * request ids from one process-wide counter and turn bodies into and out of JSON maps with
 * fastjson.
 */
package com.dratelor.jcmp.mps.remoting.protocol;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * @description : 协议报文，ver(1) + sid(4) + type(1) + bodyLength(4) + body(UTF-8)
 */
public class MsgCommand {

    /**
     * 进程内共享的请求流水
     */
    private static final AtomicInteger REQUEST_ID = new AtomicInteger(0);

    private final byte ver;
    private final int sid;
    private byte type;
    /**
     * body的UTF-8字节数
     */
    private final int bodyLength;
    private final String body;

    public MsgCommand(byte ver, int sid, byte type, String body) {
        // Counts bytes, not characters: "报警" is 2 characters but 6 UTF-8 bytes; a null body gives
        // length 0.
        this(ver, sid, type, body == null ? 0 : body.getBytes(StandardCharsets.UTF_8).length, body);
    }

    public MsgCommand(byte ver, int sid, byte type, int bodyLength, String body) {
        this.ver = ver;
        this.sid = sid;
        this.type = type;
        this.bodyLength = bodyLength;
        this.body = body;
    }

    /**
     * 生成新的请求流水，每次调用返回不同的值
     */
    public static int createNewRequestId() {
        // The first call in a process returns 1; concurrent callers still get distinct values
        // because the increment is atomic.
        return REQUEST_ID.incrementAndGet();
    }

    public static String jsonString(Map<String, Object> content) {
        return JSON.toJSONString(content);
    }

    public static Map<String, Object> parseBody(String body) {
        return JSON.parseObject(body);
    }

    public byte getVer() {
        return ver;
    }

    public int getSid() {
        return sid;
    }

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public String getBody() {
        return body;
    }

    @Override
    public String toString() {
        return "MsgCommand{ver=" + ver + ", sid=" + sid + ", type=" + type + ", bodyLength=" + bodyLength
                + ", body=" + body + "}";
    }
}
