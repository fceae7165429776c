package com.dratelor.jcmp.mps.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dratelor.jcmp.mps.remoting.netty.MpsConfig;

import org.junit.Test;

public class MpsClientTest {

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
}
