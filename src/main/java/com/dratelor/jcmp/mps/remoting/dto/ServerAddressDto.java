/*
 * Mutable holder for a server's ip and port, filled field by field through setters; an unset ip
 * reads as null, an unset port as 0, and toString prints both.
 */
package com.dratelor.jcmp.mps.remoting.dto;

/**
 * @description : 服务器地址，来自获取服务器地址接口返回的data
 */
public class ServerAddressDto {

    private String ip;

    private int port;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public String toString() {
        return "ServerAddressDto{ip=" + ip + ", port=" + port + "}";
    }
}
