/*
 * Answers a POST with a JSON object whose printers member holds the array from
 * PrinterUtil.listPrinters, one entry per print service with its name, trays and media sizes.
 */
package com.valdevel.ultradoxcloudprint.server.servlets;

import com.valdevel.ultradoxcloudprint.server.utils.PrinterUtil;
import com.google.gson.JsonObject;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ListPrintersServlet extends HttpServlet {

	private static final long serialVersionUID = -224072512017885690L;

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp) {
		try {
			JsonObject result = new JsonObject();
			result.add("printers", PrinterUtil.listPrinters());
			
			resp.setStatus(HttpServletResponse.SC_OK);
			resp.addHeader("Content-Type", "application/json");
			resp.getOutputStream().println(result.toString());
		} catch (IOException e) {
			e.printStackTrace();
			// Setting 500 here only takes effect if the response was not already committed by the
			// earlier write.
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
}
