package com.jalleria.realweb;

import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * <b>RealWebUrl</b> - reads the section, subroutine name, page name and a debug
 * flag from a request, either from the path info or from request parameters.
 */

public class RealWebUrl
{
	public String pathInfo;	// full pathInfo of the request
	public String section;	// system id, just like in the realweb.ini file
	public String command;	// subroutine to be called
	public String page;	// page name

	public boolean debug;	// show messages
	public int reqNo;	// request number, logged when non-zero

	public RealWebUrl(String section)
	{
		this.section = section;
		debug = false;
	}

	public RealWebUrl(HttpServletRequest req) throws RealWebException
	{
		init(req, 0);
	}

	public RealWebUrl(HttpServletRequest req, int reqNo) throws RealWebException
	{
		init(req, reqNo);
	}

	private void init(HttpServletRequest req, int reqNo) throws RealWebException
	{
		pathInfo = req.getPathInfo();	// /System/Subroutine/Form

		page = "";
		debug = false;

		this.reqNo = reqNo;

		// no path info, so use the request parameters
		if(pathInfo == null)
		{
			String[] sect = req.getParameterValues("section");
			String[] sub = req.getParameterValues("subroutine");
			String[] deb = req.getParameterValues("debug");

			if(sect == null || sub == null)
			{
				throw new RealWebException("Path incomplete");
			}
	
			if(deb != null && deb[0].equals("1"))
			{
				this.debug = true;
			}	

			this.section = sect[0];
			this.command = sub[0];

			return;
		}

		StringTokenizer st = new StringTokenizer(pathInfo, "/");

		if(st.countTokens() < 2)
		{
			throw new RealWebException("Incomplete URL");
		}

		section = st.nextToken();

		if(section.equals("Debug"))
		{
			debug = true;
			section = st.nextToken();

			if(!st.hasMoreTokens())
			{
				throw new RealWebException("Incomplete URL");
			}
		}

		command = st.nextToken();

		if(st.hasMoreTokens()) page = st.nextToken();
	}

}
