/*
 * Round-trips one frame through NettyEncoder and NettyDecoder in an EmbeddedChannel, using a body
 * with Chinese characters so byte and character lengths differ, and feeds the encoded bytes back
 * in two pieces.
 */
package com.dratelor.jcmp.mps.remoting.netty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dratelor.jcmp.mps.remoting.constants.MsgType;
import com.dratelor.jcmp.mps.remoting.protocol.MsgCommand;

import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class NettyCodecTest {

    @Test
    public void frameWithNonAsciiBodySurvivesEncodingAndArrivingInTwoPieces() {
        EmbeddedChannel channel = new EmbeddedChannel(new NettyEncoder(), new NettyDecoder());
        String body = "{\"text\":\"报警 alarm\"}";
        channel.writeOutbound(new MsgCommand((byte) 2, 42, MsgType.MSG_DOWN.getVal(), body));
        ByteBuf frame = channel.readOutbound();

        int bodyBytes = body.getBytes(StandardCharsets.UTF_8).length;
        // The header is 10 bytes (ver 1, sid 4, type 1, body length 4), which puts the length
        // field at offset 6.
        assertEquals(10 + bodyBytes, frame.readableBytes());
        assertEquals(bodyBytes, frame.getInt(6));

        // 13 bytes are the header plus 3 body bytes, so the decoder must hold them and emit
        // nothing yet.
        channel.writeInbound(frame.readRetainedSlice(13));
        assertNull(channel.readInbound());
        channel.writeInbound(frame);
        MsgCommand decoded = channel.readInbound();

        assertEquals(2, decoded.getVer());
        assertEquals(42, decoded.getSid());
        assertEquals(MsgType.MSG_DOWN.getVal(), decoded.getType());
        assertEquals(body, decoded.getBody());
    }
}
