/*
 * A Spring Boot application that, at startup, turns each command-line argument of the form
 * "key:seconds" into an Order and submits it to the "example-order" delay queue with that many
 * seconds of delay. OrderSubscriber's Guava @Subscribe method prints the id and attributes of each
 * Order posted to it.
 */
package example;

import com.github.welrarex.delaytask.DelayJob;
import com.github.welrarex.delaytask.DelayQueueProducer;
import com.github.welrarex.toolbox.model.AttributesDO;
import com.google.common.eventbus.Subscribe;

import java.time.Duration;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

/** Submits one job for each argument "jobKey:seconds" and prints each entity that comes due. */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    public static class Order extends AttributesDO {
        private String id;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }
    }

    @Component
    public static class OrderSubscriber {
        @Subscribe
        public void onOrder(Order order) {
            System.out.println("received " + order.getId() + " " + order.getAttributes());
        }
    }

    @Bean
    CommandLineRunner submitJobs(DelayQueueProducer producer) {
        return args -> {
            for (String arg : args) {
                // For "a:30" this gives ["a", "30"]. An argument with no colon leaves one element,
                // so reading index 1 throws ArrayIndexOutOfBoundsException, and a non-numeric
                // seconds part makes parseLong throw NumberFormatException.
                String[] keyAndSeconds = arg.split(":");
                Order order = new Order();
                order.setId(keyAndSeconds[0]);
                // The key part serves as both the order id and the job key, so "a:30" submits job
                // key "a" due 30 seconds from now.
                producer.submit("example-order", DelayJob.build(keyAndSeconds[0], order), Duration.ofSeconds(Long.parseLong(keyAndSeconds[1])));
                System.out.println("submitted " + arg);
            }
        };
    }
}
