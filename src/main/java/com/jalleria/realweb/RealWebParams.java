/*
 * Bundles a request, its response and the parsed URL into one object for connection lookup;
 * connectionId stays null until that lookup sets it.
 */
package com.jalleria.realweb;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <b>RealWebParams</b> - class to group the realweb constructor parameters
 */

class RealWebParams
{
	HttpServletRequest	req;
	HttpServletResponse	res;
	RealWebUrl URL;
	String connectionId;

	RealWebParams(HttpServletRequest req, HttpServletResponse res, RealWebUrl url)
	{
		this.req = req;
		this.res = res;
		URL = url;
	}
}
