/*
 * Requires an authenticated HTTP Basic caller on every request and enables method-level pre/post
 * checks, which endpoints can use to demand a role.
 */
package com.example.demomoocpppk_courses.security;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.SecurityFilterChain;

/* Stand-in for the sign-in service: HTTP Basic with the user of application.properties. */
@Configuration
@EnableGlobalMethodSecurity(prePostEnabled = true)
public class WebSecurityConfig {

	@Bean
	public SecurityFilterChain filterChain(HttpSecurity http) throws Exception {
		// CSRF is off, so JSON POSTs sent without a token are accepted; CORS uses whatever
		// configuration the context supplies.
		http.cors().and().csrf().disable()
			.authorizeRequests().anyRequest().authenticated()
			.and().httpBasic();
		return http.build();
	}
}
