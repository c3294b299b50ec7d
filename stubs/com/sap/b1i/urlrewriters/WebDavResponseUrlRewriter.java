// Stand-in for the hosting platform's reverse-proxy URL rewriter, which no registry serves.
package com.sap.b1i.urlrewriters;

import javax.servlet.http.HttpServletRequest;

public class WebDavResponseUrlRewriter {

	public static class UrlRewriterException extends Exception {
		public UrlRewriterException(String message) {
			super(message);
		}

		public UrlRewriterException(Throwable cause) {
			super(cause);
		}
	}

	// the reverse proxy marks each request it forwards with this header
	public boolean isRewritingRequired(HttpServletRequest request, Object context) {
		return request.getHeader("X-Forwarded-Server") != null;
	}

	public String getHeader(String name, HttpServletRequest request) throws UrlRewriterException {
		String value = request.getHeader(name);
		if (value == null) {
			throw new UrlRewriterException("Missing header " + name);
		}
		return value;
	}

	public String getUrlPrefix(HttpServletRequest request) throws UrlRewriterException {
		return getHeader("X-Forwarded-Prefix", request).replaceFirst("^/", "");
	}
}
