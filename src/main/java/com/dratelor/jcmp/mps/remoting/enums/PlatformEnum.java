/*
 * Lists the two platforms with integer codes, VPASS as 0 and ANDROID as 1, read through getValue.
 */
package com.dratelor.jcmp.mps.remoting.enums;

/**
 * @description : 运行平台，LoggerHelper据此选择日志输出方式
 */
public enum PlatformEnum {
    VPASS(0), ANDROID(1);

    private final Integer value;

    PlatformEnum(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
