/*
 * Declares a single operation that returns the thread consuming a given queue.
 */
package com.github.welrarex.delaytask;

/**
 * 延时队列消费者: 为每个订阅的队列启动消费线程
 */
public interface DelayQueueConsumer {

    Thread registerConsumerThread(String queue);
}
