/*
 * Runs the application with example.show-failure-details=true, which ExampleApplication exposes as
 * IInstanceProperties returning true. It checks that an internal failure then carries a Stack
 * detail.
 */
package com.e1c.g5rt.server.webflux.example;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * Overrides the default false of the property read by ExampleApplication.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
		properties = "example.show-failure-details=true")
class FailureDetailsTest {

	@Autowired
	private WebTestClient client;

	@Test
	void stackDetailIsShownWhenEnabled() {
		// The stack text must begin with the thrown exception's class name.
		client.get().uri("/failures/internal").exchange()
				.expectStatus().isEqualTo(500)
				.expectBody()
				.jsonPath("$.error.details[0]['@type']").isEqualTo("Stack")
				.jsonPath("$.error.details[0].stack").value(stack -> ((String) stack).startsWith(
						"com.e1c.g5rt.server.webflux.support.failures.exceptions.InternalErrorException"));
	}

}
