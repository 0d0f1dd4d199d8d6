/*
 * Configures logback in code. It resets the logger context, builds one pattern encoder, and
 * attaches two appenders that share it to the root logger at INFO: a daily rolling file appender
 * under the current activity's external cache dir and a logcat appender.
 */
package com.xy.chat.app.aschat.manager;

import android.util.Log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import com.xy.chat.app.aschat.context.ApplicationContext;

import org.slf4j.LoggerFactory;

/**
 * Logback管理类
 *
 */
public class LogbackManager {
    private static final String TAG = "LogbackManager";

    /**
     * 以代码直接配置Logback
     */
    public static void configureLogbackDirectly(){
        // The logs folder sits in the current activity's external cache dir, so an activity must
        // be current when this runs.
        String logPath = ApplicationContext.getCurrentActivity().getExternalCacheDir() + "/logs";
        Log.i(TAG, "日志存储目录 " + logPath);

        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Reset drops any earlier appenders and levels, so calling this again does not duplicate
        // output.
        lc.reset();

        //创建appender RollingFileAppender
        RollingFileAppender<ILoggingEvent> appender = new RollingFileAppender<ILoggingEvent>();
        appender.setAppend(true);
        appender.setContext(lc);
        //创建策略 TimeBasedRollingPolicy 根据时间创建转储日志文件
        TimeBasedRollingPolicy<ILoggingEvent> policy = new TimeBasedRollingPolicy<ILoggingEvent>();
        //设置文件名
        policy.setFileNamePattern(logPath + "/Azp_%d{yyyyMMdd}.log");
        //设置最近要保留的文件个数
        policy.setMaxHistory(5);
        //设置附属
        policy.setParent(appender);
        // The yyyyMMdd pattern starts a new file each day, and maxHistory 5 keeps the five newest.
        // The policy gets its parent and context and is started before the appender takes it.
        policy.setContext(lc);
        //策略启动
        policy.start();
        //设置引用策略
        appender.setRollingPolicy(policy);

        //创建encoder PatternLayoutEncoder 设置输出格式
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        // Each line shows the level left-aligned in five characters, a timestamp to the second,
        // file:line padded to 30 characters, then the message.
        encoder.setPattern("[%-5level] %d{yyyy-MM-dd HH:mm:ss} %-30(%file:%line) : %msg%n");
        encoder.setContext(lc);
        encoder.start();
        appender.setEncoder(encoder);
        appender.start();

        LogcatAppender logcatAppender = new LogcatAppender();
        logcatAppender.setContext(lc);
        // The started file encoder is reused so logcat and the file get the same layout.
        logcatAppender.setEncoder(encoder);
        logcatAppender.start();

        //设置级别并添加
        Logger root = (Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
        // INFO on root makes every logger that inherits its level drop DEBUG and TRACE.
        root.setLevel(Level.INFO);
        root.addAppender(appender);
        root.addAppender(logcatAppender);
    }
}
