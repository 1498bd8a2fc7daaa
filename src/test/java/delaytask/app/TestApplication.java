package delaytask.app;

import com.github.welrarex.toolbox.model.AttributesDO;
import com.google.common.eventbus.Subscribe;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.stereotype.Component;

/** The application that loads the library in the tests: an entity and a subscriber that records what it receives. */
@SpringBootApplication
public class TestApplication {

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
            received.add(order);
            if (null == answer) {
                throw new IllegalStateException("subscriber failed on " + order.getId());
            }
            return answer;
        }

        public BlockingQueue<Order> received() {
            return received;
        }

        public void answer(Boolean answer) {
            this.answer = answer;
        }
    }
}
