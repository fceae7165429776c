/*
 * Defines the two processing status values, OK and FAIL, each carrying the exact text that
 * getStatus returns for use in message bodies.
 */
package com.dratelor.jcmp.mps.remoting.constants;

/**
 * @description : 报文内容常量
 */
public class MsgBodyConstants {

    /**
     * 消息上行应答中的处理状态
     */
    public enum StatusEnum {
        OK("OK"), FAIL("FAIL");

        private final String status;

        StatusEnum(String status) {
            this.status = status;
        }

        public String getStatus() {
            return status;
        }
    }
}
