package com.e1c.g5rt.server.webflux.example;

import com.e1c.chassis.app.instance.api.IInstanceProperties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * The host of the library: loads its components and gives the instance properties that they need.
 */
@SpringBootApplication(scanBasePackages = { "com.e1c.g5rt.server.webflux.support",
		"com.e1c.g5rt.server.webflux.example" })
public class ExampleApplication {

	public static void main(String[] args) {
		SpringApplication.run(ExampleApplication.class, args);
	}

	@Bean
	IInstanceProperties instanceProperties(@Value("${example.show-failure-details:false}") boolean showDetails) {
		return () -> showDetails;
	}
}
