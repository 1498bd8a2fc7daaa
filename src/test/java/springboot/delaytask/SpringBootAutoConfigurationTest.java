package springboot.delaytask;

import static org.assertj.core.api.Assertions.assertThat;

import com.github.welrarex.delaytask.impl.BoundedDelayQueueProducer;
import com.github.welrarex.delaytask.impl.DelayQueueProducerImpl;
import com.github.welrarex.delaytask.impl.ReliableDelayQueueConsumerImpl;
import com.github.welrarex.delaytask.redis.PooledRedisClient;

import delaytask.app.TestApplication;

import org.junit.jupiter.api.Test;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

@SpringBootTest(classes = TestApplication.class)
class SpringBootAutoConfigurationTest {

    @Autowired
    ApplicationContext context;

    @Test
    void autoConfigurationMakesTheDelayTaskBeans() {
        PooledRedisClient client = context.getBean("pooledRedisClient", PooledRedisClient.class);
        String pong = client.executeWithRetry(jedis -> jedis.ping());
        assertThat(pong).isEqualTo("PONG");
        Object producer = context.getBean("delayQueueProducer");
        assertThat(producer).isInstanceOf(BoundedDelayQueueProducer.class);
        assertThat(ReflectionTestUtils.getField(producer, "delegate")).isInstanceOf(DelayQueueProducerImpl.class);
        assertThat(context.getBean("delayQueueConsumer")).isInstanceOf(ReliableDelayQueueConsumerImpl.class);
        assertThat(context.getBean("delayTaskRetryPointcutAdvisor")).isInstanceOf(DefaultPointcutAdvisor.class);
    }
}
