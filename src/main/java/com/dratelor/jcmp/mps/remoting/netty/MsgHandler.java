/*
 * Callback that receives a message as text; MpsConfig requires a non-null instance.
 */
package com.dratelor.jcmp.mps.remoting.netty;

/**
 * 消息处理器
 *
 **/
public interface MsgHandler {

    void handleMsg(String msg);

}
