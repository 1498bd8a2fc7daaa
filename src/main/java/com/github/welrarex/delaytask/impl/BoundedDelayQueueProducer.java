/*
 * A decorator around another DelayQueueProducer. Both submit overloads go through acceptable,
 * which compares the delegate's current queue size with two thresholds looked up from
 * CompositeAppConfigProperties on every call. update, cancel, getQueueSize and getGroupId forward
 * unchanged and skip the size checks. setDelegate must be called before any other method, since
 * every method dereferences delegate.
 */
package com.github.welrarex.delaytask.impl;

import com.github.welrarex.delaytask.DelayJob;
import com.github.welrarex.delaytask.DelayQueueProducer;
import com.github.welrarex.toolbox.conf.CompositeAppConfigProperties;

import java.time.Duration;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 有界的延时队列生产者: 投递前检查队列长度, 超过上限(delaytask.producer.maxQueueSize)时丢弃任务并记录错误,
 * 超过告警值(delaytask.producer.warnQueueSize)时告警; 其余操作交给被代理的生产者
 */
public class BoundedDelayQueueProducer implements DelayQueueProducer {

    private static final Logger log = LoggerFactory.getLogger(BoundedDelayQueueProducer.class);
    /**
     * These values are passed to intValue as the fallbacks for the max and warn keys.
     */
    private static final int DEFAULT_MAX_QUEUE_SIZE = 1_000_000;
    private static final int DEFAULT_WARN_QUEUE_SIZE = 100_000;

    private DelayQueueProducer delegate;

    public void setDelegate(DelayQueueProducer delegate) {
        this.delegate = delegate;
    }

    @Override
    public String getGroupId() {
        return delegate.getGroupId();
    }

    @Override
    public void submit(String queue, DelayJob<?> job, Duration delayed) {
        // A rejected job is dropped without any signal to the caller. submit returns normally, and
        // only the error log records the discard.
        if (acceptable(queue, job)) {
            delegate.submit(queue, job, delayed);
        }
    }

    @Override
    public void submit(String queue, DelayJob<?> job, Date futureTime) {
        if (acceptable(queue, job)) {
            delegate.submit(queue, job, futureTime);
        }
    }

    @Override
    public boolean update(String queue, DelayJob<?> job, Duration delayed) {
        return delegate.update(queue, job, delayed);
    }

    @Override
    public boolean update(String queue, DelayJob<?> job, Date futureTime) {
        return delegate.update(queue, job, futureTime);
    }

    @Override
    public void cancel(String queue, DelayJob<?> job) {
        delegate.cancel(queue, job);
    }

    @Override
    public int getQueueSize(String queue) {
        return delegate.getQueueSize(queue);
    }

    boolean acceptable(String queue, DelayJob<?> job) {
        CompositeAppConfigProperties conf = CompositeAppConfigProperties.getInstance();
        int size = delegate.getQueueSize(queue);
        // The max limit is checked first, so a full queue logs only the error. With the defaults,
        // a size of 1,000,000 or more is rejected, 100,000 to 999,999 is accepted with a warning,
        // and 99,999 is accepted silently. Because the comparison is >=, reaching the limit
        // exactly already rejects the job.
        if (size >= conf.intValue("delaytask.producer.maxQueueSize", DEFAULT_MAX_QUEUE_SIZE)) {
            log.error("Delaytask queue={} is full, size={}, job discarded: jobKey={}, entity={}", queue, size, job.getJobKey(), job.getEntity());
            return false;
        }
        if (size >= conf.intValue("delaytask.producer.warnQueueSize", DEFAULT_WARN_QUEUE_SIZE)) {
            log.warn("Delaytask queue={} is growing, size={}", queue, size);
        }
        return true;
    }
}
