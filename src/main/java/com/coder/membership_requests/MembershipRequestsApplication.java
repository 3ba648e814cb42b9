/*
 * Starts the membership requests service as a Spring Boot application, with the Spring Cloud
 * discovery client enabled for service registration.
 */
package com.coder.membership_requests;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.client.discovery.EnableDiscoveryClient;

@SpringBootApplication
@EnableDiscoveryClient
public class MembershipRequestsApplication {

	public static void main(String[] args) {
		SpringApplication.run(MembershipRequestsApplication.class, args);
	}

}
