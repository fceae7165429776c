/*
 * Holds a process-wide auth state and token in volatile static fields shared by every channel;
 * NettyClientManageHandler reads the auth state on disconnect to choose between an immediate and a
 * delayed reconnect.
 */
package com.dratelor.jcmp.mps.remoting.netty;

import com.dratelor.jcmp.mps.remoting.constants.AuthState;

/**
 * Netty客户端上下文
 *
 **/
public class NettyClientContext {

	/**
	 * 授权状态
	 */
	private static volatile AuthState authState = AuthState.INITIAL;

	/**
	 * 通信token
	 */
	private static volatile String token;

	public static AuthState getAuthState() {
		return authState;
	}

	public static void setAuthState(AuthState authState) {
		NettyClientContext.authState = authState;
	}

	public static String getToken() {
		return token;
	}

	public static void setToken(String token) {
		NettyClientContext.token = token;
	}

}
