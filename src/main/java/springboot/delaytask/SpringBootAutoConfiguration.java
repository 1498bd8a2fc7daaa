/*
 * Spring configuration that wires the delay-queue components around one shared PooledRedisClient.
 * Creating that client blocks until DelayTaskBuilder yields a RedisStore, within its 60-second
 * limit, so every other bean here waits on it. The producer bean wraps DelayQueueProducerImpl in
 * BoundedDelayQueueProducer, and the consumer receives both the client and that producer. An
 * advisor applies QueueEntityConsumerExecuteInterceptor to methods carrying Guava's Subscribe
 * annotation.
 */
package springboot.delaytask;

import com.github.welrarex.delaytask.DelayQueueConsumer;
import com.github.welrarex.delaytask.DelayQueueProducer;
import com.github.welrarex.delaytask.impl.BoundedDelayQueueProducer;
import com.github.welrarex.delaytask.impl.DelayQueueConsumerImpl;
import com.github.welrarex.delaytask.impl.DelayQueueProducerImpl;
import com.github.welrarex.delaytask.impl.ReliableDelayQueueConsumerImpl;
import com.github.welrarex.delaytask.interceptor.QueueEntityConsumerExecuteInterceptor;
import com.github.welrarex.delaytask.redis.PooledRedisClient;
import com.github.welrarex.toolbox.cache.redis.RedisStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.aspectj.AspectJExpressionPointcut;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

@Configuration
public class SpringBootAutoConfiguration {

    static final Logger log = LoggerFactory.getLogger(SpringBootAutoConfiguration.class);

    /**
     * 初始化全局性质的 PooledRedisClient
     */
    @Bean(value = "pooledRedisClient")
    @ConditionalOnMissingBean(PooledRedisClient.class)
    public PooledRedisClient pooledRedisClient() {
        // A BizException from the builder's timeout propagates here and fails creation of this
        // bean.
        RedisStore store = DelayTaskBuilder.fetchDelayTaskRedisStore();
        return new PooledRedisClient(store.getJedisPool());
    }

    /**
     * 初始化生产者组件
     */
    @Bean
    @Primary
    public DelayQueueProducer delayQueueProducer(PooledRedisClient pooledRedisClient) {
        // @Primary makes this the producer chosen when several DelayQueueProducer beans are
        // candidates for injection.
        DelayQueueProducerImpl delayQProducer = new DelayQueueProducerImpl();
        delayQProducer.setPooledRedisClient(pooledRedisClient);
        BoundedDelayQueueProducer boundedProducer = new BoundedDelayQueueProducer();
        // Callers receive the bounded wrapper; DelayQueueProducerImpl is reached only through the
        // delegate set here.
        boundedProducer.setDelegate(delayQProducer);
        return boundedProducer;
    }

    /**
     * 初始化消费者组件
     */
    @Bean
    public DelayQueueConsumer delayQueueConsumer(PooledRedisClient pooledRedisClient, DelayQueueProducer delayQueueProducer) {
        // Declared as DelayQueueConsumerImpl but instantiated as ReliableDelayQueueConsumerImpl;
        // the producer injected is the primary bounded one.
        DelayQueueConsumerImpl consumer = new ReliableDelayQueueConsumerImpl();
        consumer.setPooledRedisClient(pooledRedisClient);
        consumer.setDelayQueueProducer(delayQueueProducer);
        return consumer;
    }

    /**
     * 初始化消费者任务的失败重试拦截处理方法
     */
    @Bean(value = "delayTaskRetryPointcutAdvisor")
    public DefaultPointcutAdvisor delayTaskRetryPointcutAdvisor(PooledRedisClient pooledRedisClient) {
        QueueEntityConsumerExecuteInterceptor methodInterceptor = new QueueEntityConsumerExecuteInterceptor(pooledRedisClient);
        DefaultPointcutAdvisor advisor = new DefaultPointcutAdvisor();
        AspectJExpressionPointcut pointcut = new AspectJExpressionPointcut();
        // The pointcut matches any method annotated with com.google.common.eventbus.Subscribe, and
        // each match is intercepted with the shared PooledRedisClient.
        pointcut.setExpression("@annotation(com.google.common.eventbus.Subscribe)");
        advisor.setPointcut(pointcut);
        advisor.setAdvice(methodInterceptor);
        return advisor;
    }

}
