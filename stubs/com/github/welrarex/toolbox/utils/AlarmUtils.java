package com.github.welrarex.toolbox.utils;

import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the maker's common library: the DingTalk alarm service can't be had here, so this plain
 * stand-in only logs each alarm at error level.
 */
public final class AlarmUtils {
    private static final Logger log = LoggerFactory.getLogger(AlarmUtils.class);

    private AlarmUtils() {
    }

    public static void sendDingTalk(String title, Date time, Map<String, String> params) {
        log.error("DingTalk alarm (stand-in, not sent): {} at {}: {}", title, ThreadLocalDateFormatter.timestampFormat(time), params);
    }
}
