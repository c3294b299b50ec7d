/*
 * Points a URL at a reverse proxy: the scheme, host and port at its start are swapped for a prefix
 * built from forwarded request headers and the inherited URL prefix.
 */
package filter;

import com.sap.b1i.urlrewriters.WebDavResponseUrlRewriter;

import javax.servlet.http.HttpServletRequest;

public class RevProxyUrlRewriter extends WebDavResponseUrlRewriter {

	public RevProxyUrlRewriter() {
		
	}


	public String rewriteUrl(HttpServletRequest request, String toBeRewritedUrl, Object context) throws UrlRewriterException {
		String newPrefix = "";
		try {
			String protocolPart = getProtocol(request) + "://";
			String hostPart = protocolPart + getServerName(request) + "/";
			newPrefix = hostPart + getUrlPrefix(request);
		} catch (UrlRewriterException e) {
			throw new WebDavResponseUrlRewriter.UrlRewriterException(e);
		}
		return replaceProtocolServerAndPort(toBeRewritedUrl, newPrefix);
	}

	private String replaceProtocolServerAndPort(final String toBeRewritedUrl, final String newPrefix) {
		// Anchored at the start, so only a leading scheme beginning with ht, with its host and
		// port up to the first slash, is replaced; any other input is returned unchanged.
		return toBeRewritedUrl.replaceFirst("^ht\\w*:\\/\\/[^\\/]*", newPrefix);
	}
	

	public String getProtocol(HttpServletRequest request) throws UrlRewriterException {
		return getHeader("X-Forwarded-SMBHub-Protocol", request);
	}

	public String getServerName(HttpServletRequest request) throws UrlRewriterException {
		return getHeader("X-Forwarded-Server", request);
	}

}
