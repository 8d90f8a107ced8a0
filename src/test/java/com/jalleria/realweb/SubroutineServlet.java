package com.jalleria.realweb;

import com.jalleria.reality.rsc.RSC;
import com.jalleria.reality.rsc.RSCParam;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Does what a user's servlet does: gets the connection for the request, calls the subroutine
 * that the URL names with the request's values for its parameters, and writes them out.
 * A request parameter timeout is handed to setTimeout.
 */
public class SubroutineServlet extends HttpServlet {

	static final long serialVersionUID = 0L;

	/** The last failure, for the tests. */
	static IOException failure;

	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
		try {
			RealWebUrl url = new RealWebUrl(req);
			RealWeb con = RealWeb.getConnection(req, res, url);
			try {
				RSC sub = new RSC(url.command, con);
				int count = sub.getDescriptor().getNumParams();
				for (int i = 1; i <= count; i++) {
					String value = req.getParameter(sub.getParam(i).getName());
					if (value != null)
						sub.getParam(i).setValue(value);
				}
				sub.execute();

				String timeout = req.getParameter("timeout");
				if (timeout != null)
					con.setTimeout(res, Integer.parseInt(timeout));

				PrintWriter out = res.getWriter();
				out.println("connection " + con);
				for (int i = 1; i <= count; i++) {
					RSCParam p = sub.getParam(i);
					out.println(p.getName() + "=" + p.getString());
				}
			} finally {
				con.setAvailable();
			}
		} catch (IOException e) {
			failure = e;
			if (!res.isCommitted())
				res.getWriter().println(e);
		}
	}
}
