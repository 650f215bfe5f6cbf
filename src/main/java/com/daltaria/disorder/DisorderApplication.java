/*
 * Boots the Spring application with scheduling switched on, so @Scheduled methods in scanned beans
 * run on their timers.
 */
package com.daltaria.disorder;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableScheduling
@SpringBootApplication
public class DisorderApplication {

    public static void main(String[] args) {
        SpringApplication.run(DisorderApplication.class, args);
    }
}
