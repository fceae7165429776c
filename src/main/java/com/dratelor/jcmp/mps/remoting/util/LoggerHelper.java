/*
 * Logs inbound and outbound protocol messages and free-form text, choosing where output goes from
 * one process-wide platform value. Every logging method checks that value first: on Android it
 * writes to standard output, otherwise to the given slf4j logger. setPlayform should run before
 * logging starts, since later calls read the static field.
 */
package com.dratelor.jcmp.mps.remoting.util;

import com.dratelor.jcmp.mps.remoting.constants.AttributeKeyConstants;
import com.dratelor.jcmp.mps.remoting.constants.MsgType;
import com.dratelor.jcmp.mps.remoting.enums.PlatformEnum;
import com.dratelor.jcmp.mps.remoting.protocol.MsgCommand;

import io.netty.channel.ChannelHandlerContext;

import java.util.Arrays;
import java.util.Objects;

import org.slf4j.Logger;

public class LoggerHelper {
    
    /**
     * Message text longer than this is cut to this many characters and "..." is appended in the
     * info-level message log.
     */
    public static final int MSG_LOG_MAX_LENGTH = 1024;
    
    /**
     * Shared by all callers; it starts at VPASS, so the slf4j path is used until setPlayform
     * switches to Android.
     */
    private static int platform = PlatformEnum.VPASS.getValue();

    public static void printMsgFromLog(Logger logger, ChannelHandlerContext ctx,
            MsgCommand msg) {
        printLog(logger, ctx, msg, "from");
    }
    
    public static void printMsgToLog(Logger logger, ChannelHandlerContext ctx,
            MsgCommand msg) {
        printLog(logger, ctx, msg, "to");
    }
    
    private static void printLog(Logger logger, ChannelHandlerContext ctx,
            MsgCommand msg, String fromTo) {
        if (platform == PlatformEnum.ANDROID.getValue()) {
            if (Objects.nonNull(msg)) {
                // No separator is added, so an outbound message prints as "to" directly followed
                // by its text.
                System.out.println(fromTo + msg.toString());
            }
            return;
        }
        // ctx must be non-null here, even when msg is null.
        String remoteAddr = RemotingHelper.parseChannelRemoteAddr(ctx.channel());
        // heartbeats are only logged at debug level
        if (Objects.nonNull(msg)
                && (MsgType.HEAT_UP.getVal() == msg.getType() || MsgType.HEAT_DOWN.getVal() == msg.getType())) {
            logger.debug("Msg {} {} terminalId {} :msg {}", new Object[] { fromTo, remoteAddr,
                    AttributeKeyConstants.getTerminalId(ctx.channel()), msg });    
        } else if (Objects.nonNull(msg)
                && msg.toString().length() > MSG_LOG_MAX_LENGTH) {
            // For example, a 1500-character message is logged as its first 1024 characters plus
            // "...".
            logger.info("Msg {} {} terminalId {} :msg {}", new Object[] { fromTo, remoteAddr,
                    AttributeKeyConstants.getTerminalId(ctx.channel()),
                    msg.toString().substring(0, MSG_LOG_MAX_LENGTH) + "..." });
        } else {
            logger.info("Msg {} {} terminalId {} :msg {}", new Object[] { fromTo, remoteAddr,
                    AttributeKeyConstants.getTerminalId(ctx.channel()), msg });
        }
    }
    
    public static void printLog(Logger logger, String msg, Object ... params) {
        // With no extra arguments params is an empty array, not null, so the Android branch still
        // calls String.format.
        printErrLog(logger, msg, null, params);
    }
    
    public static void printErrLog(Logger logger, String msg, Throwable ex, Object ... params) {
        try {
            if (platform == PlatformEnum.ANDROID.getValue()) {
                if (Objects.nonNull(ex)) {
                    System.err.println(ex);
                }

                if (Objects.nonNull(params)) {
                    // Android output uses String.format, so placeholders need format specifiers
                    // such as %s, not slf4j braces.
                    System.out.println(String.format(msg, params));
                } else {
                    System.out.println(msg);
                }
            } else if (Objects.nonNull(ex)) {
                // slf4j logs a trailing Throwable argument with its stack trace
                Object[] args = Objects.isNull(params) ? new Object[1] : Arrays.copyOf(params, params.length + 1);
                // With two params, args has length three and the throwable goes at index 2; with
                // null params it is the only element.
                args[args.length - 1] = ex;
                logger.info(msg, args);
            } else {
                logger.info(msg, params);
            }
        } catch (Exception e) {
            // failures while logging are ignored
        }
    }
    
    public static void setPlayform(int platform) {
        LoggerHelper.platform = platform;
    }
}
