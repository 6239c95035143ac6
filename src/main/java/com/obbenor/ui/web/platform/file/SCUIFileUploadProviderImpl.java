/*
 * Writes file-upload servlet responses as JavaScript object literals, with unquoted keys and
 * single-quoted values, sent as text/html in UTF-8. The map-based sendResponse builds one
 * FileAttachment entry per uploaded file, or hands an empty map to the inherited exception
 * overload. sendException turns the Error element of a failure document into an Error object. The
 * status/message overload reports a file delete result. Each method finishes by passing its buffer
 * to PLTFileAttachmentUtil.writeJson.
 */
package com.obbenor.ui.web.platform.file;

import com.obbenor.security.dv.SCEncoder;
import com.obbenor.woodstock.util.frame.file.base.PLTFileAttachmentUtil;
import com.obbenor.woodstock.util.frame.file.base.PLTFileUploadResponse;
import com.obbenor.woodstock.util.frame.file.impl.PLTFileUploadProviderImpl;
import com.pelmevel.yfc.core.YFCIterable;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCException;

import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SCUIFileUploadProviderImpl extends PLTFileUploadProviderImpl {

  private static YFCLogCategory cat = YFCLogCategory.instance(SCUIFileUploadProviderImpl.class);

  private static final String APOS = "'";


  @Override
  protected void sendResponse(final HttpServletResponse resp, final String status, final String message) {
    super.sendResponse(resp, status, message);
    final StringBuilder sb = new StringBuilder("{");
    sb.append("success:true,");
    sb.append("failure:false,");
    sb.append("output:{");
    sb.append("fileDeleteStatus:'").append(status).append("',");
    sb.append("fileDeleteStatusMsg:'").append(message).append("'}}");
    resp.setContentType("text/html;charset=UTF-8");
    resp.setCharacterEncoding("UTF-8");

    PLTFileAttachmentUtil.writeJson(resp, sb);
  }

  /**
   * Puts a backslash before each apostrophe so that it cannot end the single-quoted value it is
   * placed in; for example, it's becomes it\'s.
   */
  private String escapeAllApos(String inputText) {
    if (inputText.contains(APOS)) {
      final String escapedApos = "\\'";
      inputText = inputText.replace(APOS, escapedApos);
    }
    return inputText;
  }

  @Override
  protected void sendException(final HttpServletResponse response, final YFCDocument doc) {

    // With a null document nothing is added between the braces, so the body is
    // <html><body>{response:{success:false,failure:true,Error:{}}}</body></html>.
    final StringBuilder sb = new StringBuilder("<html><body>");
    sb.append("{response:{");
    sb.append("success:false,");
    sb.append("failure:true,Error:{");

    if (doc != null) {
      final YFCElement ele = doc.getDocumentElement().getChildElement("Error");
      final String errcode = ele.getAttribute("ErrorCode");
      sb.append("ErrorCode:'").append(SCEncoder.getEncoder().encodeForHTML(errcode)).append("'");

      String errdesc = ele.getAttribute("ErrorDescription");
      errdesc = escapeAllApos(errdesc);
      sb.append(",ErrorDescription:'").append(SCEncoder.getEncoder().encodeForHTML(errdesc)).append("'");

      String errRelMoreInfo = ele.getAttribute("ErrorRelatedMoreInfo");
      // When the attribute is empty, the child elements are scanned. The loop does not stop at the
      // first match, so the Value of the last child named ErrorRelatedMoreInfo is the one used.
      if (YFCCommon.isStringVoid(errRelMoreInfo)) {
        final YFCIterable children = ele.getChildren();

        while (children.hasNext()) {
          YFCElement child = (YFCElement) children.next();
          if (child.getAttribute("Name").equals("ErrorRelatedMoreInfo")) {
            errRelMoreInfo = child.getAttribute("Value");
          }
        }
      }

      sb.append(",ErrorRelatedMoreInfo:'").append(SCEncoder.getEncoder().encodeForHTML(errRelMoreInfo)).append("'");

    }
    sb.append("}}}</body></html>");

    response.setContentType("text/html;charset=UTF-8");
    // This header lets the client tell the outcome without parsing the body; the map-based
    // sendResponse sets the same header to success.
    response.setHeader("plt_file_upload_response", "failure");
    response.setCharacterEncoding("UTF-8");
    PLTFileAttachmentUtil.writeJson(response, sb);

  }

  public void sendResponse(final HttpServletRequest request, final HttpServletResponse response,
      final Map<String, PLTFileUploadResponse> responseMap) {

    if (cat.isDebugEnabled()) {
      cat.debug("PLTFileUploadServlet.sendResponseAsJson() : creating json output for file attachment");
    }

    Iterator<String> fileNameIt = responseMap.keySet().iterator();

    // An empty map produces no attachment list; the inherited exception overload reports "No File
    // to read!" instead.
    if (responseMap.size() == 0) {
      sendException(request, response, new YFCException("No File to read!"));
      return;
    }

    final StringBuilder sb = new StringBuilder("<html><body>");
    sb.append("{");
    sb.append("success:true,");
    sb.append("failure:false,");
    sb.append("output:{");
    sb.append("FileAttachments:{");
    sb.append("FileAttachment:[");

    // Entries appear in the order of the map's key set, so their order in the array depends on the
    // Map implementation passed in.
    while (fileNameIt.hasNext()) {
      final String fileID = fileNameIt.next();
      final PLTFileUploadResponse fileUploadResponse = responseMap.get(fileID);
      sb.append("{");

      sb.append("FileName:'").append(SCEncoder.getEncoder().encodeForHTML(fileUploadResponse.getFileName()));
      sb.append("',FileLocation:'").append(SCEncoder.getEncoder().encodeForHTML(fileUploadResponse.getFileLocationOnServer()));
      sb.append("',FileContentType:'").append(SCEncoder.getEncoder().encodeForHTML(fileUploadResponse.getFileType()));
      // The file size is appended as returned and is not passed through encodeForHTML, but it is
      // still wrapped in single quotes like the other values.
      sb.append("',FileSize:'").append(fileUploadResponse.getFileSizeOnDisk());
      sb.append("',FileUploadId:'").append(SCEncoder.getEncoder().encodeForHTML(fileID)).append("'},");
    }
    // drop the comma after the last attachment entry
    if (sb.charAt(sb.length() - 1) == ',') {
      sb.deleteCharAt(sb.length() - 1);
    }

    // This closes the array, FileAttachments, output and the outer object, then the HTML tags. For
    // example, one file gives
    // ...FileAttachment:[{FileName:'a.txt',...,FileUploadId:'id1'}]}}}</body></html>.
    sb.append("]}}}</body></html>");
    if (cat.isDebugEnabled()) {
      cat.debug("file attachement json: " + sb);
    }

    response.setContentType("text/html;charset=UTF-8");
    response.setHeader("plt_file_upload_response", "success");
    response.setCharacterEncoding("UTF-8");
    PLTFileAttachmentUtil.writeJson(response, sb);
  }

}
