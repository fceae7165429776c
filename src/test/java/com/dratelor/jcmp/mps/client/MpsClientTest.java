package com.dratelor.jcmp.mps.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dratelor.jcmp.mps.remoting.constants.AuthState;
import com.dratelor.jcmp.mps.remoting.enums.PlatformEnum;
import com.dratelor.jcmp.mps.remoting.netty.MpsConfig;
import com.dratelor.jcmp.mps.remoting.netty.MsgHandler;
import com.dratelor.jcmp.mps.remoting.netty.NettyClientConfig;
import com.dratelor.jcmp.mps.remoting.netty.NettyClientContext;
import com.dratelor.jcmp.mps.remoting.util.LoggerHelper;
import com.dratelor.jcmp.mps.stub.MpsServerStub;

import java.util.Optional;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs MpsClient against the push server stand-in (stubs/) on loopback, each test with a stand-in
 * of its own on free ports.
 */
public class MpsClientTest {
    private static final String STORE = "stubs/mps-test.p12";

    private MpsServerStub stub;

    @Before
    public void startStandIn() throws Exception {
        // NettyClientContext is static and the clients of earlier tests are never shut down.
        NettyClientContext.setAuthState(AuthState.INITIAL);
        NettyClientContext.setToken(null);
        stub = new MpsServerStub("127.0.0.1", 0, 0, "app", "key", "secret", STORE, "changeit", "changeit");
    }

    @After
    public void stopStandIn() throws Exception {
        LoggerHelper.setPlayform(PlatformEnum.VPASS.getValue());
        stub.stop();
    }

    private MpsClient client(String appId, String appSecret, MsgHandler handler, NettyClientConfig nettyConfig) {
        MpsConfig config = new MpsConfig(appId, "key", appSecret, "imei-1", "http://127.0.0.1:" + stub.httpPort() + "/",
                STORE, "changeit", "changeit", handler);
        return new MpsClient(config, nettyConfig);
    }

    private MpsClient startedClient(MsgHandler handler, NettyClientConfig nettyConfig) {
        MpsClient client = client("app", "secret", handler, nettyConfig);
        client.start();
        return client;
    }

    @Test
    public void configWithAnEmptyFieldIsRefused() {
        MpsConfig config = new MpsConfig("app", "", "secret", "imei", "http://localhost", "store", "pw", "pw",
                msg -> { });
        try {
            new MpsClient(config);
            fail("an empty appKey must be refused");
        } catch (RuntimeException e) {
            assertEquals("config error", e.getMessage());
        }
    }

    @Test
    public void startAuthenticatesAndGetTokenReturnsTheIssuedToken() {
        MpsClient client = startedClient(msg -> { }, new NettyClientConfig());

        Optional<String> token = client.getToken();

        assertTrue(token.isPresent());
        assertEquals(stub.lastToken(), token.get());
    }
}
