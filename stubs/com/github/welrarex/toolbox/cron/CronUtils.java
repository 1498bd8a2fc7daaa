package com.github.welrarex.toolbox.cron;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;

import org.springframework.scheduling.support.CronExpression;

/**
 * Stand-in for the maker's common library (not served by any registry): cron expressions, handed on to
 * Spring's CronExpression (six fields, seconds first).
 */
public final class CronUtils {

    private CronUtils() {
    }

    /** The next time after now that the cron expression names, or null where there is none. */
    public static Date getNextTime(String cron) {
        ZonedDateTime next = CronExpression.parse(cron).next(ZonedDateTime.now(ZoneId.systemDefault()));
        return null == next ? null : Date.from(next.toInstant());
    }
}
