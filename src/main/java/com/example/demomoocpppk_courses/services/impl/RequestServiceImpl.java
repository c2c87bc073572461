/*
 * Picks a request's client address, preferring the first X-Forwarded-For entry over the socket
 * address.
 */
package com.example.demomoocpppk_courses.services.impl;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Service;

@Service
public class RequestServiceImpl {

	public String getClientIp(HttpServletRequest request) {
		String forwarded = request.getHeader("X-Forwarded-For");
		if (forwarded != null) {
			// For "a, b" this returns "a", trimmed.
			return forwarded.split(",")[0].trim();
		}
		return request.getRemoteAddr();
	}
}
