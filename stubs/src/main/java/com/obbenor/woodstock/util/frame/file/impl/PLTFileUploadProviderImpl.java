// Stand-in for the application server framework's file upload provider base (outside code not served by any registry).
package com.obbenor.woodstock.util.frame.file.impl;

import com.obbenor.woodstock.util.frame.Manager;
import com.obbenor.woodstock.util.frame.file.base.PLTFileUploadResponse;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

/**
 * Keeps the files of a multipart upload in the folder named by yfs property file.upload.dir
 * (default java.io.tmpdir), each as "<FileUploadId>_<name>". A request that is not multipart and
 * carries FileUploadId deletes that file. The subclass writes the answers.
 */
public abstract class PLTFileUploadProviderImpl {

	private static final String UPLOAD_DIR_PROPERTY = "file.upload.dir";

	public void processRequest(HttpServletRequest request, HttpServletResponse response) {
		try {
			String contentType = request.getContentType();
			if (contentType == null || !contentType.toLowerCase().startsWith("multipart/")) {
				deleteFile(request.getParameter("FileUploadId"), response);
				return;
			}
			Map<String, PLTFileUploadResponse> responseMap = new LinkedHashMap<String, PLTFileUploadResponse>();
			for (Part part : request.getParts()) {
				String fileName = baseName(part.getSubmittedFileName());
				if (fileName.length() == 0) {
					continue;
				}
				String fileID = UUID.randomUUID().toString();
				File file = new File(getUploadDir(), fileID + "_" + fileName);
				InputStream in = part.getInputStream();
				try {
					Files.copy(in, file.toPath());
				} finally {
					in.close();
				}
				responseMap.put(fileID, new PLTFileUploadResponse(fileName, file.getAbsolutePath(), part.getContentType(),
						file.length()));
			}
			sendResponse(request, response, responseMap);
		} catch (IOException | ServletException e) {
			sendException(request, response, new YFCException(e.getMessage()));
		}
	}

	private void deleteFile(String fileID, HttpServletResponse response) {
		File[] files = getUploadDir().listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.getName().startsWith(fileID + "_")) {
					boolean deleted = file.delete();
					sendResponse(response, deleted ? "success" : "failure", (deleted ? "Deleted " : "Cannot delete ") + fileID);
					return;
				}
			}
		}
		sendResponse(response, "failure", "No file for " + fileID);
	}

	private File getUploadDir() {
		String dir = Manager.getProperty("yfs", UPLOAD_DIR_PROPERTY);
		return new File(dir == null || dir.trim().length() == 0 ? System.getProperty("java.io.tmpdir") : dir.trim());
	}

	/**
	 * The last path segment; "" for a part that is not a file.
	 */
	private static String baseName(String submitted) {
		if (submitted == null) {
			return "";
		}
		return submitted.substring(Math.max(submitted.lastIndexOf('/'), submitted.lastIndexOf('\\')) + 1);
	}

	/**
	 * Answer to a delete: only the header plt_file_upload_response, set to success.
	 */
	protected void sendResponse(HttpServletResponse resp, String status, String message) {
		resp.setHeader("plt_file_upload_response", "success");
	}

	/**
	 * Answer to an upload: the kept files by FileUploadId.
	 */
	public abstract void sendResponse(HttpServletRequest request, HttpServletResponse response,
			Map<String, PLTFileUploadResponse> responseMap);

	protected void sendException(HttpServletRequest request, HttpServletResponse response, YFCException e) {
		YFCDocument doc = YFCDocument.createDocument("Errors");
		YFCElement error = doc.getDocumentElement().createChild("Error");
		String code = e.getAttribute("ErrorCode");
		error.setAttribute("ErrorCode", code == null ? "" : code);
		error.setAttribute("ErrorDescription", e.getMessage() == null ? "" : e.getMessage());
		sendException(response, doc);
	}

	/**
	 * Answer to a failure: an Errors document with one Error (ErrorCode, ErrorDescription).
	 */
	protected abstract void sendException(HttpServletResponse response, YFCDocument doc);
}
