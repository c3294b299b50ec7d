/*
 * Redirects any request whose URL or query string holds the literal text &amp; to the same address
 * with each &amp; turned into &, and passes every other request down the chain untouched. When the
 * rewriter says rewriting is needed, the redirect target has its scheme and host replaced for the
 * reverse proxy; otherwise it is the URL as received. The rewriter is built on the first redirect
 * and reused for later requests.
 */
package filter;

import com.sap.b1i.urlrewriters.WebDavResponseUrlRewriter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UrlRewriteFilter implements Filter {

	protected RevProxyUrlRewriter rewriter = null;

	public void init(FilterConfig filterConfig) throws ServletException {
	}

	public void destroy() {
	}

	public void doFilter(ServletRequest rq, ServletResponse rs, FilterChain chain) throws ServletException, IOException {

		HttpServletRequest request  = ((HttpServletRequest) rq);
		HttpServletResponse response = ((HttpServletResponse) rs);

		if (isNoNeedToRedirect(request)) {
			chain.doFilter(rq, rs);
			return;
		}
		
		initRewriter();
		
		String redirectUrl;
		if (rewriter.isRewritingRequired(request, null)) {
			try {
				redirectUrl = makeFullRequestUrl4ReverseProxy(request);
			} catch (Exception e) {
				throw new ServletException(e);
			}
		} else {
			redirectUrl = makeFullRequestUrl(request);
		}
		
		//replace escaped ampersands in the url
		redirectUrl = redirectUrl.replace("&amp;", "&");
		response.sendRedirect(redirectUrl);
	}

	private void initRewriter() throws ServletException  {
		if (rewriter!=null) {
			return;
		}
		
		rewriter = new RevProxyUrlRewriter();
	}
	
	private boolean isNoNeedToRedirect(HttpServletRequest request) {
		String queryStr = request.getQueryString();
		if (queryStr==null) {
			queryStr = "";
		}
		// A query of a=1&amp;b=2 triggers a redirect while a=1&b=2 does not, so the cleaned
		// redirect target passes straight through when it comes back.
		return !queryStr.contains("&amp;") && !request.getRequestURL().toString().contains("&amp;");
	}

	public String makeFullRequestUrl4ReverseProxy(HttpServletRequest request) throws WebDavResponseUrlRewriter.UrlRewriterException {
		String requestUrl = makeFullRequestUrl(request);
		requestUrl = rewriter.rewriteUrl(request, requestUrl, null);
		return requestUrl;
	}

	/**
	 * 
	 * @return full request url containing host name and query string
	 */
	private String makeFullRequestUrl(HttpServletRequest request) { 
		// getRequestURL leaves out the query string, so it is appended after a question mark when
		// present.
		StringBuffer requestURL = request.getRequestURL();
		String queryString = request.getQueryString();
		String url;

		if (queryString == null) {
			url = requestURL.toString();
		} else {
			url = requestURL.append('?').append(queryString).toString();
		}

		return url;
	}
}
