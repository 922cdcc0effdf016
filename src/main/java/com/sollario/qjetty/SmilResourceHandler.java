/*
 * Serves static resources through Jetty's ResourceHandler only when the request's remote address
 * equals the local address it arrived on, which limits access to callers on the device itself. Any
 * other caller gets a 401 with a JSON error body.
 */
package com.sollario.qjetty;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.ResourceHandler;

public class SmilResourceHandler extends ResourceHandler {
	
	@Override
	public void handle(String target, Request baseRequest,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		String remoteAddr = request.getRemoteAddr();
		String serverAddr = request.getLocalAddr();

		// Only requests from the local address are served
		if (serverAddr.equals(remoteAddr)) {
			super.handle(target, baseRequest, request, response);
		} else {
			// Marking the request handled keeps later handlers from serving it.
			baseRequest.setHandled(true);
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			response.setContentType("application/json;charset=UTF-8");
			PrintWriter out = response.getWriter();
			out.println("{\"detail\":\"Unauthorized, not allow remote access.\"}");
		}
	}
	
}
