// Stand-in for the application server framework's PLTFileAttachmentUtil (outside code not served by any registry).
package com.obbenor.woodstock.util.frame.file.base;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;

import javax.servlet.http.HttpServletResponse;

public class PLTFileAttachmentUtil {

	/**
	 * Writes the text to the response body and flushes it.
	 */
	public static void writeJson(HttpServletResponse response, CharSequence text) {
		try {
			PrintWriter out = response.getWriter();
			out.write(text.toString());
			out.flush();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
