package com.dratelor.jcmp.mps.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dratelor.jcmp.mps.remoting.constants.AuthState;
import com.dratelor.jcmp.mps.remoting.constants.MsgType;
import com.dratelor.jcmp.mps.remoting.enums.PlatformEnum;
import com.dratelor.jcmp.mps.remoting.netty.MpsConfig;
import com.dratelor.jcmp.mps.remoting.netty.MsgHandler;
import com.dratelor.jcmp.mps.remoting.netty.NettyClientConfig;
import com.dratelor.jcmp.mps.remoting.netty.NettyClientContext;
import com.dratelor.jcmp.mps.remoting.util.LoggerHelper;
import com.dratelor.jcmp.mps.stub.MpsServerStub;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.LoggerFactory;

/**
 * Runs MpsClient against the push server stand-in (stubs/) on loopback, each test with a stand-in
 * of its own on free ports.
 */
public class MpsClientTest {
    /**
     * The same store file is given to the stub and to every client config.
     */
    private static final String STORE = "stubs/mps-test.p12";

    private MpsServerStub stub;

    @Before
    public void startStandIn() throws Exception {
        // NettyClientContext is static and the clients of earlier tests are never shut down.
        NettyClientContext.setAuthState(AuthState.INITIAL);
        NettyClientContext.setToken(null);
        // Port 0 for both lets the stub take free HTTP and TLS ports; app, key and secret are the
        // credentials it accepts.
        stub = new MpsServerStub("127.0.0.1", 0, 0, "app", "key", "secret", STORE, "changeit", "changeit");
    }

    @After
    public void stopStandIn() throws Exception {
        // LoggerHelper's platform is static and one test switches it to ANDROID, so it is put back
        // for the next test.
        LoggerHelper.setPlayform(PlatformEnum.VPASS.getValue());
        stub.stop();
    }

    private MpsClient client(String appId, String appSecret, MsgHandler handler, NettyClientConfig nettyConfig) {
        // The lookup URL points at this test's stub; imei and appKey are fixed, while appId and
        // appSecret vary per test.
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
        // The appKey here is empty; constructing the client must throw a RuntimeException whose
        // message is "config error".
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

        // Read right after start returns, so this passes only if start finishes authentication
        // before returning.
        Optional<String> token = client.getToken();

        assertTrue(token.isPresent());
        assertEquals(stub.lastToken(), token.get());
    }

    @Test
    public void pushedMessageReachesTheHandlerAndIsAnsweredOkOrWithTheHandlersFailure() throws Exception {
        BlockingQueue<String> handled = new LinkedBlockingQueue<>();
        MpsClient client = startedClient(msg -> {
            handled.add(msg);
            if (msg.contains("boom")) {
                throw new IllegalStateException("cannot handle " + msg);
            }
        }, new NettyClientConfig());
        assertTrue(client.getToken().isPresent());

        // push returns the sid it sent; the client's MSG_UP answer must reuse that sid.
        int sid = stub.push("{\"alarm\":\"door open\"}");
        assertEquals("{\"alarm\":\"door open\"}", handled.poll(5, TimeUnit.SECONDS));
        MpsServerStub.Frame reply = stub.await(MsgType.MSG_UP.getVal(), 5);
        assertEquals(sid, reply.sid);
        assertEquals("OK", JSON.parseObject(reply.body).getString("status"));

        // A handler exception must not escape: the answer is FAIL, with the exception message
        // under "MSG".
        sid = stub.push("boom");
        reply = stub.await(MsgType.MSG_UP.getVal(), 5);
        JSONObject body = JSON.parseObject(reply.body);
        assertEquals(sid, reply.sid);
        assertEquals("FAIL", body.getString("status"));
        assertEquals("cannot handle boom", body.getString("MSG"));
    }

    @Test
    public void quietLinkSendsHeartbeatWithTheNextSid() throws Exception {
        NettyClientConfig nettyConfig = new NettyClientConfig();
        // A 1-second interval makes a heartbeat appear well within the 5-second await.
        nettyConfig.setHeartbeatIntervalSeconds(1);
        MpsClient client = startedClient(msg -> { }, nettyConfig);
        assertTrue(client.getToken().isPresent());

        // The AUTH_DOWN answer carries the AUTH_UP's sid, the last one the channel saw.
        int authSid = stub.await(MsgType.AUTH_UP.getVal(), 5).sid;
        MpsServerStub.Frame heartbeat = stub.await(MsgType.HEAT_UP.getVal(), 5);

        assertNotNull(heartbeat);
        // Example: if AUTH_UP used sid 7, the heartbeat must carry 8.
        assertEquals(authSid + 1, heartbeat.sid);
        // A heartbeat carries an empty JSON object as its body.
        assertEquals("{}", heartbeat.body);
    }

    @Test
    public void closedConnectionIsReopenedAndAuthenticatedAgain() throws Exception {
        MpsClient client = startedClient(msg -> { }, new NettyClientConfig());
        String first = client.getToken().get();

        stub.closeConnections();

        // Polls up to 100 times at 100 ms, about 10 s in all, until the token changes; an absent
        // token counts as unchanged.
        for (int i = 0; i < 100 && first.equals(client.getToken().orElse(first)); i++) {
            TimeUnit.MILLISECONDS.sleep(100);
        }
        // The stub must have issued a new token, and the client must now hold that same token.
        assertFalse(first.equals(stub.lastToken()));
        assertEquals(stub.lastToken(), client.getToken().get());
    }

    @Test
    public void refusedAuthClosesAndRetriesAfterTheInterval() throws Exception {
        NettyClientConfig nettyConfig = new NettyClientConfig();
        nettyConfig.setReconnectIntervalSeconds(1);
        nettyConfig.setRequestTokenMaxRetryTimes(3L);
        MpsClient client = client("app", "wrong-secret", msg -> { }, nettyConfig);
        client.start();

        // The stub rejects the wrong secret, so the client stores no token and the shared auth
        // state becomes FAILED.
        assertFalse(client.getToken().isPresent());
        assertEquals(AuthState.FAILED, NettyClientContext.getAuthState());
        // The first await takes the initial AUTH_UP; the second succeeds only if the client
        // reconnects and authenticates again within 5 s, with its reconnect interval set to 1 s.
        assertNotNull(stub.await(MsgType.AUTH_UP.getVal(), 5));
        assertNotNull("no retry after the reconnect interval", stub.await(MsgType.AUTH_UP.getVal(), 5));
    }

    @Test
    public void unknownAppMakesStartThrowWithTheServersMessage() {
        MpsClient client = client("other-app", "secret", msg -> { }, new NettyClientConfig());
        try {
            client.start();
            // The stub answers code 1033 for any appId but its own, with "unknown appId" and the
            // id in msg.
            fail("a lookup answered with code 1033 must end start()");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("unknown appId other-app"));
        }
    }

    @Test
    public void androidPlatformLogsMessagesToStandardOutput() {
        PrintStream original = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // On ANDROID, frames are written to standard output prefixed "toMsgCommand" when sent and
        // "fromMsgCommand" when received.
        LoggerHelper.setPlayform(PlatformEnum.ANDROID.getValue());
        System.setOut(new PrintStream(captured, true));
        try {
            assertTrue(startedClient(msg -> { }, new NettyClientConfig()).getToken().isPresent());
        } finally {
            // Restored in finally so a failing start cannot leave System.out redirected.
            System.setOut(original);
        }
        String out = captured.toString();
        // Both the sent AUTH_UP and the received AUTH_DOWN carrying the issued token must appear
        // in the output.
        assertTrue(out, out.contains("toMsgCommand{ver=2") && out.contains("type=" + MsgType.AUTH_UP.getVal()));
        assertTrue(out, out.contains("fromMsgCommand{ver=2") && out.contains("\"token\":\"" + stub.lastToken()));
    }

    @Test
    public void otherPlatformsLogTheExceptionWithItsStackTrace() {
        PrintStream original = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try {
            // On the default platform the message, filled in with "demo-app", and the stack trace
            // must reach standard error, including a frame from this class.
            LoggerHelper.printErrLog(LoggerFactory.getLogger(MpsClientTest.class), "lookup {} failed",
                    new IllegalStateException("no route"), "demo-app");
        } finally {
            System.setErr(original);
        }
        String err = captured.toString();
        assertTrue(err, err.contains("lookup demo-app failed") && err.contains("IllegalStateException: no route")
                && err.contains("at " + MpsClientTest.class.getName()));
    }
}
