/*
 * Gives both channel events empty default bodies, so a subclass overrides only what it needs, as
 * the client does for activation.
 */
package com.dratelor.jcmp.mps.remoting;

import io.netty.channel.ChannelHandlerContext;

/**
 * @className ： AbstractChannelEventProcessor
 */
public abstract class AbstractChannelEventProcessor implements ChannelEventProcessor{

    @Override
    public void onChannelActive(ChannelHandlerContext ctx) {

    }


    @Override
    public void onChannelInactive(ChannelHandlerContext ctx) {

    }
}
