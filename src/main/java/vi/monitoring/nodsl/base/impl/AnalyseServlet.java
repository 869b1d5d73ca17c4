/*
 * Answers HTTP GET at /analyse, registered through the OSGi HTTP whiteboard, with the overview
 * page of analysed transactions, built per request by a new AnalyseRenderManager.
 */
package vi.monitoring.nodsl.base.impl;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.component.annotations.Component;

/**
 * Zeigt die Übersicht der analysierten Transaktionen unter /analyse (HTTP-Whiteboard)
 */
@Component(service = Servlet.class, property = "osgi.http.whiteboard.servlet.pattern=/analyse") //$NON-NLS-1$
public class AnalyseServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Set before getWriter is called, because the servlet API fixes the writer's encoding when
		// the writer is obtained.
		response.setContentType("text/html"); //$NON-NLS-1$
		new AnalyseRenderManager(request, response.getWriter(), getServletContext()).render();
	}
}
