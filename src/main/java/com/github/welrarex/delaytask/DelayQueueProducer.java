package com.github.welrarex.delaytask;

import java.time.Duration;
import java.util.Date;

/**
 * 延时队列生产者: 把任务投递到订阅了该队列的各应用分组
 */
public interface DelayQueueProducer {

    String getGroupId();

    /** 投递任务, 在 delayed 之后触发 */
    void submit(String queue, DelayJob<?> job, Duration delayed);

    /** 投递任务, 在 futureTime 触发 */
    void submit(String queue, DelayJob<?> job, Date futureTime);

    /** 按 jobKey 变更任务的触发时间 */
    boolean update(String queue, DelayJob<?> job, Duration delayed);

    boolean update(String queue, DelayJob<?> job, Date futureTime);

    /** 按 jobKey 取消任务 */
    void cancel(String queue, DelayJob<?> job);

    /** 本应用分组在该队列中待触发的任务数 */
    int getQueueSize(String queue);
}
