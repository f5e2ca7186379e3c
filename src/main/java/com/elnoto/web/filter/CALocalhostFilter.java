/*
 * Registers the inherited LocalhostFilter behaviour for every request path.
 */
package com.elnoto.web.filter;

import javax.servlet.annotation.WebFilter;

@WebFilter(filterName = "LocalhostFilter",
    urlPatterns = {"/*"})
public class CALocalhostFilter extends LocalhostFilter {
}
