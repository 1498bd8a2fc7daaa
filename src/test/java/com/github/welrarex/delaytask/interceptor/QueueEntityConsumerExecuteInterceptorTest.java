/*
 * Checks the retry interceptor that wraps subscriber deliveries, both end to end through the
 * running application and by calling it directly with mocked invocations. Each test starts with
 * every key of group test-group cleared. The direct tests build orders whose attributes name the
 * queue "rules" and a delivery count, then read the resulting sorted sets. From those sets they
 * tell whether a delivery was submitted again, sent to the queue's dead queue, or dropped. The
 * retry interval rules are checked against the scores of the jobs they produce.
 */
package com.github.welrarex.delaytask.interceptor;

import static delaytask.app.TestApplication.await;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.alibaba.fastjson.JSON;
import com.github.welrarex.delaytask.DelayJob;
import com.github.welrarex.delaytask.DelayQueueProducer;
import com.github.welrarex.delaytask.redis.PooledRedisClient;

import delaytask.app.TestApplication;
import delaytask.app.TestApplication.Order;
import delaytask.app.TestApplication.OrderSubscriber;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.aopalliance.intercept.MethodInvocation;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

import redis.clients.jedis.resps.Tuple;

/** The retry advisor around the subscriber of the test application: retries every 1000 ms, at most 3 deliveries. */
@SpringBootTest(classes = TestApplication.class)
@ExtendWith(OutputCaptureExtension.class)
class QueueEntityConsumerExecuteInterceptorTest {

    @Autowired
    DelayQueueProducer producer;
    @Autowired
    PooledRedisClient redis;
    @Autowired
    OrderSubscriber subscriber;

    @BeforeEach
    void cleanQueues() {
        // Clears only test-group keys, including any dead queues, so counts start at zero.
        redis.runWithRetry(jedis -> jedis.keys("delaytask:test-group:*").forEach(jedis::del));
    }

    List<Tuple> jobsOf(String queue) {
        return redis.executeWithRetry(jedis -> jedis.zrangeWithScores("delaytask:test-group:" + queue, 0, -1));
    }

    static Order order(String id, int deliveryTimes) {
        Order order = new Order(id);
        // The interceptor reads the target queue and the delivery count from these entity
        // attributes.
        order.putAll(Map.of("queue", "rules", "deliveryTimes", deliveryTimes));
        return order;
    }

    /**
     * A Throwable answer is thrown from proceed, and any other value is returned, so one helper
     * covers success, failure and an exception.
     */
    static MethodInvocation delivery(Order order, Object answer) throws Throwable {
        MethodInvocation invocation = mock(MethodInvocation.class);
        when(invocation.getArguments()).thenReturn(new Object[] {order});
        if (answer instanceof Throwable) {
            when(invocation.proceed()).thenThrow((Throwable) answer);
        } else {
            when(invocation.proceed()).thenReturn(answer);
        }
        return invocation;
    }

    static Object deliveryTimesOf(Tuple job) {
        // The count sits under entity.attributes of the stored job JSON.
        return JSON.parseObject(job.getElement()).getJSONObject("entity").getJSONObject("attributes").get("deliveryTimes");
    }

    @Test
    void failingSubscriberIsRetriedThenTheJobGoesToTheDeadQueue(CapturedOutput output) throws InterruptedException {
        // A null answer makes the subscriber fail each delivery; the finally block restores
        // success for later tests.
        subscriber.answer(null);
        try {
            producer.submit("order", DelayJob.build(null, new Order("retry-1")), Duration.ZERO);
            for (int times = 1; times <= 3; times++) {
                // At most 3 deliveries: the first plus two retries, about 1000 ms apart.
                assertThat(subscriber.receive("retry-1", 5)).as("delivery %d", times).isNotNull();
            }
            await(() -> jobsOf("order:dead").size() == 1, 2);
        } finally {
            subscriber.answer(true);
        }
        // After the third failure no fourth delivery comes, and the job sits once in "order:dead".
        assertThat(subscriber.receive("retry-1", 2)).isNull();
        assertThat(jobsOf("order:dead")).hasSize(1);
        // The failure is also reported in the log with an alarm line.
        assertThat(output).contains("DingTalk alarm (stand-in, not sent): DelayTask消息处理异常");
    }

    @Test
    void onlyAFailedDeliveryIsSubmittedAgainOrToTheDeadQueue() throws Throwable {
        QueueEntityConsumerExecuteInterceptor interceptor = new QueueEntityConsumerExecuteInterceptor(redis);
        long before = System.currentTimeMillis();
        // A false result at delivery 1 is returned unchanged and the job is submitted again with
        // delivery count 2, 1000 ms later.
        assertThat(interceptor.invoke(delivery(order("false-1", 1), false))).isEqualTo(false);
        List<Tuple> retried = jobsOf("rules");
        assertThat(retried).hasSize(1);
        assertThat(deliveryTimesOf(retried.get(0))).isEqualTo(2);
        assertThat(retried.get(0).getScore()).isBetween(before + 1000d, System.currentTimeMillis() + 1000d);

        // Success at the last delivery sends nothing anywhere.
        interceptor.invoke(delivery(order("true-3", 3), true));
        assertThat(jobsOf("rules:dead")).isEmpty();
        // Failure by false or by an exception at delivery 3 goes to "rules:dead"; the exception is
        // still rethrown to the caller.
        interceptor.invoke(delivery(order("false-3", 3), false));
        assertThatThrownBy(() -> interceptor.invoke(delivery(order("thrown-3", 3), new IllegalStateException("failed"))))
                .isInstanceOf(IllegalStateException.class);
        assertThat(jobsOf("rules:dead")).extracting(job -> JSON.parseObject(job.getElement()).getJSONObject("entity").getString("id"))
                .containsExactlyInAnyOrder("false-3", "thrown-3");
        // Still the single retry from above, so no delivery at count 3 was submitted again.
        assertThat(jobsOf("rules")).hasSize(1);

        System.setProperty("delaytask.retry.enabled", "false");
        try {
            // With retry switched off, a failed delivery is neither submitted again nor sent to
            // the dead queue.
            interceptor.invoke(delivery(order("disabled-1", 1), false));
        } finally {
            System.clearProperty("delaytask.retry.enabled");
        }
        assertThat(jobsOf("rules")).hasSize(1);
    }

    @Test
    void retryIntervalFollowsTheConfiguredRule() {
        QueueEntityConsumerExecuteInterceptor interceptor = new QueueEntityConsumerExecuteInterceptor(redis);
        // With a base of 1000 ms at delivery 3, the expected delays fit 1000 for avg, 1000 times 3
        // for step and 1000 times 2 cubed for exp.
        Map<String, Long> expected = Map.of("avg", 1000L, "step", 3000L, "fibo", 2000L, "exp", 8000L, "other", 10000L);
        expected.forEach((interval, mills) -> {
            long before = System.currentTimeMillis();
            // Each rule writes to its own queue named "interval-" plus the rule, so every set
            // holds exactly one job.
            interceptor.retryTaskDelivery(interval, order(interval, 3), "interval-" + interval, 3, interval, 1000L);
            Tuple job = jobsOf("interval-" + interval).get(0);
            assertThat(job.getScore()).as(interval).isBetween((double) before + mills, (double) System.currentTimeMillis() + mills);
        });
    }
}
