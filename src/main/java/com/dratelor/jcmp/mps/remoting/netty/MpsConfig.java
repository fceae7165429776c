/*
 * Carries the settings one push client needs: app identity (appId, appKey, appSecret), device
 * imei, the HTTP base address of the push server, certificate store path and passwords, and the
 * MsgHandler. NettyClient reads appId, imei and serverHost when it asks for a socket address, and
 * the certificate fields when it builds each channel's SSL engine. validParams is a static check
 * callers can run before use. The setters stay open, so a config can still change after it has
 * passed.
 */
package com.dratelor.jcmp.mps.remoting.netty;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 推送服务配置类
 *
 **/
public class MpsConfig {
    private static final Logger log = LoggerFactory.getLogger(MpsConfig.class);


    /**
     * Stores every argument as given and checks none of them, so validParams is the only
     * validation.
     */
    public MpsConfig(String appId, String appKey, String appSecret, String imei, String serverHost, String certificatePath, String storePassword, String keyPassword, MsgHandler msgHandler) {
        this.appId = appId;
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.imei = imei;
        this.serverHost = serverHost;
        this.certificatePath = certificatePath;
        this.storePassword = storePassword;
        this.keyPassword = keyPassword;
        this.msgHandler = msgHandler;
    }

    /**
     * 应用信息
     */
    private  String appId;
    private  String appKey;
    private  String appSecret;

    /**
     * 终端ID
     */
    private  String imei;

    /**
     * mps-server地址
     */
    private String serverHost;

    /**
     * Passed to SslContextFactory, with the two passwords below, each time a channel is
     * initialised.
     */
    private String certificatePath;

    private String storePassword;

    private String keyPassword;

    /**
     * 消息处理器
     */
    private MsgHandler msgHandler;

    /**
     * Returns false at the first failed check and logs the field that failed at info level. appId,
     * appKey, appSecret, serverHost and imei must each be non-null and non-empty, and msgHandler
     * must be non-null; the certificate path and both passwords are not checked. A null config
     * returns false rather than throwing. For example, a config with appId "a" and a null appKey
     * fails on appKey and never reaches the later checks.
     */
    public static boolean validParams(MpsConfig config) {
        if (Objects.isNull(config)) {
            log.info("validParams config is null");
            return false;
        }

        // Testing length() > 0 after the null test makes both null and empty values fail, while
        // whitespace-only values still pass.
        if (Objects.isNull(config.getAppId()) || !(config.getAppId().length() > 0)) {
            log.info("validParams config appId {}", config.getAppId());
            return false;
        }
        if (Objects.isNull(config.getAppKey()) || !(config.getAppKey().length() > 0)) {
            log.info("validParams config appKey {}", config.getAppKey());
            return false;
        }
        if (Objects.isNull(config.getAppSecret()) || !(config.getAppSecret().length() > 0)) {
            log.info("validParams config appSecret {}", config.getAppSecret());
            return false;
        }
        if (Objects.isNull(config.getServerHost()) || !(config.getServerHost().length() > 0)) {
            log.info("validParams config serverHost {}", config.getServerHost());
            return false;
        }
        if (Objects.isNull(config.getImei()) || !(config.getImei().length() > 0)) {
            log.info("validParams config imei {}", config.getImei());
            return false;
        }

        if (Objects.isNull(config.getMsgHandler())) {
            log.info("validParams config getMsgHandler {}", config.getMsgHandler());
            return false;
        }

        return true;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public MsgHandler getMsgHandler() {
        return msgHandler;
    }

    public void setMsgHandler(MsgHandler msgHandler) {
        this.msgHandler = msgHandler;
    }

    public String getServerHost() {
        return serverHost;
    }

    public void setServerHost(String serverHost) {
        this.serverHost = serverHost;
    }

    public String getCertificatePath() {
        return certificatePath;
    }

    public void setCertificatePath(String certificatePath) {
        this.certificatePath = certificatePath;
    }

    public String getStorePassword() {
        return storePassword;
    }

    public void setStorePassword(String storePassword) {
        this.storePassword = storePassword;
    }

    public String getKeyPassword() {
        return keyPassword;
    }

    public void setKeyPassword(String keyPassword) {
        this.keyPassword = keyPassword;
    }
}
