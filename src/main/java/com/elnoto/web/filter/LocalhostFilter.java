package com.elnoto.web.filter;

import com.elnoto.config.ConfigService;

import java.io.IOException;
import java.net.InetAddress;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/** Lets requests from this machine through; others only while remote access is on (else 403). */
public class LocalhostFilter implements Filter {

    @Inject
    private ConfigService configService;

    @Override
    public void init(FilterConfig filterConfig) {
        // nothing to set up
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // the remote address is IP text, so no name lookup happens here
        if (InetAddress.getByName(request.getRemoteAddr()).isLoopbackAddress() || configService.isRemoteAccess()) {
            chain.doFilter(request, response);
        } else {
            ((HttpServletResponse) response).sendError(HttpServletResponse.SC_FORBIDDEN);
        }
    }

    @Override
    public void destroy() {
        // nothing to release
    }
}
