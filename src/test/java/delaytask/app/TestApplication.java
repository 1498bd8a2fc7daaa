package delaytask.app;

import static org.assertj.core.api.Assertions.assertThat;

import com.github.welrarex.toolbox.model.AttributesDO;
import com.google.common.eventbus.Subscribe;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.stereotype.Component;

/** The application that loads the library in the tests: an entity and a subscriber that records what it receives. */
@SpringBootApplication
public class TestApplication {

    /** Waits until the condition holds, and fails where it doesn't within the seconds given. */
    public static void await(BooleanSupplier condition, long seconds) throws InterruptedException {
        // Polls every 100 ms. The final check runs after the deadline too, so a condition met at
        // the last moment still passes.
        long end = System.currentTimeMillis() + seconds * 1000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertThat(condition.getAsBoolean()).isTrue();
    }

    /**
     * The attributes carry queue and deliveryTimes. The no-argument constructor lets fastjson
     * build it from JSON.
     */
    public static class Order extends AttributesDO {
        private String id;

        public Order() {
        }

        public Order(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }
    }

    /** Reached through its methods: the context holds it behind the retry advisor's proxy. */
    @Component
    public static class OrderSubscriber {
        private final BlockingQueue<Order> received = new LinkedBlockingQueue<>();
        /** What the subscriber answers: true, false, or it throws where this is null. */
        private volatile Boolean answer = true;

        @Subscribe
        public Boolean onOrder(Order order) {
            // Recorded before it may throw, so failed deliveries are counted as well.
            received.add(order);
            if (null == answer) {
                throw new IllegalStateException("subscriber failed on " + order.getId());
            }
            return answer;
        }

        /** The next entity received with that id, within the seconds given, or null. */
        public Order receive(String id, long seconds) throws InterruptedException {
            // Entities with other ids are taken off the queue and dropped while waiting.
            long end = System.currentTimeMillis() + seconds * 1000;
            // Once time is up, poll no longer waits but still hands over entities already queued.
            for (Order order; (order = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
                if (id.equals(order.getId())) {
                    return order;
                }
            }
            return null;
        }

        public void answer(Boolean answer) {
            this.answer = answer;
        }
    }
}
