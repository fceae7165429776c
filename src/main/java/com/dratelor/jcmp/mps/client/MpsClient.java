/*
 * Public entry point. It validates an MpsConfig and builds a NettyClient wired with the client
 * message and channel-event processors, all of which share that config. start() opens the
 * connection. getToken() reads the auth state and token from NettyClientContext, which
 * ClientMsgProcessor fills in when the server answers. For that reason getToken only finds a token
 * after start has led to a successful authentication.
 */
package com.dratelor.jcmp.mps.client;

import com.dratelor.jcmp.mps.remoting.constants.AuthState;
import com.dratelor.jcmp.mps.remoting.netty.MpsConfig;
import com.dratelor.jcmp.mps.remoting.netty.NettyClient;
import com.dratelor.jcmp.mps.remoting.netty.NettyClientConfig;
import com.dratelor.jcmp.mps.remoting.netty.NettyClientContext;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MpsClient {
    private static final Logger log = LoggerFactory.getLogger(MpsClient.class);
    private final NettyClient client;
    /**
     * The one-argument constructor uses this default; the two-argument constructor replaces it
     * before the NettyClient is built.
     */
    private NettyClientConfig nettyClientConfig = new NettyClientConfig();

    public MpsClient(MpsConfig config) {
        if (!MpsConfig.validParams(config)) {
            // An invalid config fails construction with a plain RuntimeException before any
            // network object exists.
            throw new RuntimeException("config error");
        }
        this.client = new NettyClient(getNettyClientConfig(), new ClientMsgProcessor(config),
                new ClientChannelEventProcessor(config), config);
    }

    public MpsClient(MpsConfig config, NettyClientConfig nettyClientConfig) {
        if(!MpsConfig.validParams(config)) {
            throw new RuntimeException("config error");
        }
        // Must come before the NettyClient is built, since that line reads the config back through
        // getNettyClientConfig.
        this.setNettyClientConfig(nettyClientConfig);
        this.client = new NettyClient(getNettyClientConfig(), new ClientMsgProcessor(config), new ClientChannelEventProcessor(config), config);
    }

    public void start() {
        this.client.start();
    }

    /**
     * @return : 返回token
     */
    public Optional<String> getToken() {

        // Returns at once if already authenticated. Otherwise it polls at most
        // requestTokenMaxRetryTimes times, sleeping the configured idle value in seconds each
        // time. If authentication never succeeds, the result may be empty. An interrupt ends the
        // wait at once and keeps the interrupt flag set.
        if (NettyClientContext.getAuthState().equals(AuthState.SUCCESS)) {

            return Optional.ofNullable(NettyClientContext.getToken());

        }

        // With a max of 0 there is no waiting at all; with 3 retries and 2 idle seconds, the wait
        // is at most about 6 seconds.
        long maxRetry = getNettyClientConfig().getRequestTokenMaxRetryTimes();

        // The state is checked again before each sleep, so the loop ends on the first check that
        // sees SUCCESS.
        for(int times = 0; !NettyClientContext.getAuthState().equals(AuthState.SUCCESS) && times < maxRetry; times++) {
            try {
                TimeUnit.SECONDS.sleep(getNettyClientConfig().getRequestTokenIdleSeconds());
            } catch (InterruptedException e) {
                log.error("getToken error InterruptedException ", e);
                Thread.currentThread().interrupt();
                break;
            }
        }
        // Returns whatever token the context holds, even when the state is still INITIAL or
        // FAILED.
        return Optional.ofNullable(NettyClientContext.getToken());
    }

    public NettyClientConfig getNettyClientConfig() {
        return nettyClientConfig;
    }

    public void setNettyClientConfig(NettyClientConfig nettyClientConfig) {
        this.nettyClientConfig = nettyClientConfig;
    }
}
