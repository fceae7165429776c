package com.dratelor.jcmp.mps.remoting.constants;

/**
 * @className ： AuthState
 * @description : 认证状态
 */
public enum AuthState {
    /**
     *   初始状态，成功状态，失败状态
     */
    INITIAL, SUCCESS, FAILED
}
