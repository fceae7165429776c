package com.dratelor.jcmp.mps.example;

import com.dratelor.jcmp.mps.client.MpsClient;
import com.dratelor.jcmp.mps.remoting.netty.MpsConfig;

/**
 * Starts an MpsClient, prints its token and then every pushed message until it is stopped.
 * Arguments: serverHost appId appKey appSecret imei storePath storePassword keyPassword
 */
public class MpsClientExample {

    public static void main(String[] args) throws Exception {
        if (args.length != 8) {
            System.err.println("arguments: serverHost appId appKey appSecret imei storePath storePassword keyPassword");
            System.exit(2);
        }
        MpsConfig config = new MpsConfig(args[1], args[2], args[3], args[4], args[0], args[5], args[6], args[7],
                msg -> System.out.println("pushed message: " + msg));
        MpsClient client = new MpsClient(config);
        client.start();
        System.out.println("token: " + client.getToken().orElse("(none)"));
        Thread.currentThread().join();
    }
}
