package solvilor;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Exposes JMX data over REST:
 * Heap size: committed, max, used, init
 * CPU Usage: AvailableProcessors, ProcessCpuTime, ProcessCpuLoad
 */


@SpringBootApplication
public class App {



    public static void main(String[] args) {
        SpringApplication.run(App.class, args);
    }

}
