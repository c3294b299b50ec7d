/*
 * Checks through Mockito mocks that UrlRewriteFilter redirects any request whose URL or query
 * holds "&amp;" to the same address with "&", and passes other requests unchanged down the chain.
 * When forwarding headers are present, the redirect address is rebuilt from them, and a missing
 * one should end in a ServletException.
 */
package filter;

import static org.mockito.Mockito.*;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class UrlRewriteFilterTest {

	private final HttpServletResponse response = mock(HttpServletResponse.class);
	private final FilterChain chain = mock(FilterChain.class);

	/**
	 * Headers come as name/value pairs, so an odd count throws at headers[i + 1]; headers left
	 * unstubbed return null.
	 */
	private HttpServletRequest request(String query, String... headers) {
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getRequestURL()).thenReturn(new StringBuffer("http://localhost:8080/app/x"));
		when(request.getQueryString()).thenReturn(query);
		for (int i = 0; i < headers.length; i += 2) {
			when(request.getHeader(headers[i])).thenReturn(headers[i + 1]);
		}
		return request;
	}

	@Test
	public void redirectsEscapedAmpersands() throws Exception {
		new UrlRewriteFilter().doFilter(request("a=1&amp;b=2"), response, chain);
		verify(response).sendRedirect("http://localhost:8080/app/x?a=1&b=2");
		verifyNoInteractions(chain);
	}

	@Test
	public void redirectsEscapedAmpersandInPathWithoutQuery() throws Exception {
		HttpServletRequest request = request(null);
		// Stubbing again replaces the helper's fixed URL for this test only.
		when(request.getRequestURL()).thenReturn(new StringBuffer("http://localhost:8080/a&amp;b"));
		new UrlRewriteFilter().doFilter(request, response, chain);
		verify(response).sendRedirect("http://localhost:8080/a&b");
	}

	@Test
	public void redirectsToReverseProxy() throws Exception {
		// The expected address joins protocol "https", server "proxy.example.com", prefix "/hub"
		// and the original path "/app/x", and drops the port 8080.
		new UrlRewriteFilter().doFilter(request("a=1&amp;b=2", "X-Forwarded-Server", "proxy.example.com",
				"X-Forwarded-SMBHub-Protocol", "https", "X-Forwarded-Prefix", "/hub"), response, chain);
		verify(response).sendRedirect("https://proxy.example.com/hub/app/x?a=1&b=2");
	}

	@Test
	public void passesPlainRequestsOn() throws Exception {
		HttpServletRequest request = request("a=1&b=2");
		new UrlRewriteFilter().doFilter(request, response, chain);
		verify(chain).doFilter(request, response);
		verifyNoInteractions(response);
	}

	/**
	 * The protocol and prefix headers are left unset here.
	 */
	@Test(expected = ServletException.class)
	public void failsWhenProxyHeaderIsMissing() throws Exception {
		new UrlRewriteFilter().doFilter(request("a=1&amp;b=2", "X-Forwarded-Server", "proxy.example.com"), response, chain);
	}
}
