/*
 * Single callback that receives each incoming MsgCommand together with its channel context; any
 * exception it throws propagates to the caller.
 */
package com.dratelor.jcmp.mps.remoting;

import com.dratelor.jcmp.mps.remoting.protocol.MsgCommand;

import io.netty.channel.ChannelHandlerContext;

public interface MsgProcessor {
    void processMessageReceived(ChannelHandlerContext channel, MsgCommand msg) throws Exception;
}
