/*
 * Protocol version codes as boxed Bytes; authentication is sent as V2, and replies echo the
 * version they received.
 */
package com.dratelor.jcmp.mps.remoting.constants;

public enum  ProtocolVersion {
    /**
     * 报文版本
     */
    V1((byte)1), V2((byte)2);


    ProtocolVersion(Byte val) {
        this.val = val;
    }

    private final Byte val;

    public Byte getVal() {
        return val;
    }
}
