package com.obbenor.ui.web.platform.mashup;

import com.ibm.sterling.afc.services.utils.RESTUtils;
import com.obbenor.baseutil.SCUtil;
import com.obbenor.baseutil.SCXmlUtil;
import com.obbenor.ui.web.framework.SCUIMashupException;
import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.extensions.ISCUIMashup;
import com.obbenor.ui.web.framework.helpers.SCUIMashupHelper;
import com.obbenor.ui.web.framework.mashup.SCUIMashupMetaData;
import com.obbenor.ui.web.framework.utils.SCUIJSONException;
import com.obbenor.ui.web.framework.utils.SCUIJSONUtils;
import com.obbenor.ui.web.framework.utils.SCUIUtils;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.ui.backend.util.APIManager;
import com.pelmevel.yfc.util.YFCException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Element;

public class SCUIRestAPIManager implements ISCUIMashup {
	
	private final YFCLogCategory logger = YFCLogCategory.instance(SCUIRestAPIManager.class);
	/**
	 * Set only by a GET whose response headers carry a non-empty next_page_token. execute reads
	 * and clears it, so a token never carries over to a later response from this instance.
	 */
	private String nextPageToken = null;	
	private int numberOfRetries = 3;
	/**
	 * Token refreshes made in the current call. It goes up on each successful token refresh and
	 * is reset to 0 when execute starts a call and when a 403 arrives after the limit is reached.
	 */
	private int numberOfRetriesCompleted = 0;

	/**
	 * Invokes the REST API described by the input attributes HTTPMethod, RestURL and RestEndPointConfigProperty.
	 * The end point is read from the property named by RestEndPointConfigProperty.
	 * Please DO NOT update the input attributes HTTPMethod,RestURL and RestEndPointConfigProperty
	  */
	@Override
	public Object execute(Object input, SCUIMashupMetaData mashupMetaData, SCUIContext uiContext) {
		Element inputEl = (Element)input;
		Element outputElem = null;
		this.validateMashupInput(inputEl, mashupMetaData);
		// This runs after validation, so a massageInput override can change the validated
		// attributes without them being checked again.
		inputEl=processInput(inputEl, mashupMetaData, uiContext);
		String httpMethod = SCXmlUtil.getAttribute(inputEl, "HTTPMethod");
		String relativeURL =  SCXmlUtil.getAttribute(inputEl, "RestURL");
		String restEndPointURL = this.getRESTendPoint(SCXmlUtil.getAttribute(inputEl, "RestEndPointConfigProperty"),mashupMetaData.getMashupId());
		String jwtToken=this.getJWTAuthToken(uiContext);
		// This local shadows the field; the field only supplies the default of 3.
		int numberOfRetries = this.getNumberOfRetries(inputEl);
		numberOfRetriesCompleted = 0;
		try{
		String responseString = this.invokeRESTApi(httpMethod,relativeURL, restEndPointURL,jwtToken,inputEl,uiContext,numberOfRetries,null);
		if(!SCUIUtils.isVoid(responseString)) {
			// Copy, then clear before processing, so the token is attached only to the response
			// that produced it.
			String tmpNextPageToken = nextPageToken;
			nextPageToken = null;
			outputElem = this.processRestOutput(responseString, mashupMetaData, tmpNextPageToken);
		} else {
			nextPageToken = null;
			outputElem = SCXmlUtil.createDocument("ApiSuccess").getDocumentElement();
		}
		}catch(ClientProtocolException e){
			SCUIMashupException exception =  new SCUIMashupException(e.getMessage());
			throw exception;
		} catch (IOException e) {
			SCUIMashupException exception =  new SCUIMashupException(e.getMessage());
			throw exception;
		} catch (JSONException e) {
			SCUIMashupException exception =  new SCUIMashupException(e.getMessage());
			throw exception;
		}
		
		return this.processOutput(outputElem, mashupMetaData, uiContext);
	}
	
	/**
	 * Gives the number of retries from input, or the default value if the input has none.
	 * @param inputEl
	 * @return
	 */
	protected int getNumberOfRetries(Element inputEl) {
		int retries=0;
		if(!SCUIUtils.isVoid(inputEl.getAttribute("NumberOfRetries"))) {
			// Integer.parseInt throws NumberFormatException for a non-numeric NumberOfRetries.
			retries=Integer.parseInt(inputEl.getAttribute("NumberOfRetries"));
		} else {
			retries = numberOfRetries; 
		}
		return retries;
	}

	/**
	 * Constructs and returns the header with JWT Token
	 * @param ctx
	 * @return Map<http headers>
	 */
	public Map<String,String> getHeaders(SCUIContext ctx) {
		String jwtToken=this.getJWTAuthToken(ctx);
		Map<String, String> headers = new HashMap<>();
		headers.put("Content-Type", "application/json");
		headers.put("Accept", "application/json");
		headers.put("Authorization", "Bearer " + jwtToken);
		return headers;
	}

	/**
	 * Invokes the REST API; on a 403 response the token is refreshed and the call is retried.
	 * @param httpMethod
	 * @param relativeURL
	 * @param restEndPointURL
	 * @param jwtToken
	 * @param inputEl
	 * @param ctx
	 * @param numberOfRetries
	 * @param requestBody
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws JSONException
	 */
	protected String invokeRESTApi(String httpMethod, String relativeURL, String restEndPointURL,String jwtToken,Element inputEl, SCUIContext ctx, int numberOfRetries,String requestBody) 
	throws ClientProtocolException, IOException, JSONException {
		// For example, endpoint "E" and RestURL "orders" give "E/orders". No slash is trimmed, so
		// a trailing or leading slash is doubled.
		String restAPIurl = restEndPointURL.concat("/").concat(relativeURL);
		String responseString = null;
		JSONObject responseObject=new JSONObject();	
		int httpStatuscode=0;
		logger.debug("SCUIRestAPIManager: The REST Api URL is "+restAPIurl);
		
		// A retry passes in the body it already built, so the body is built from the input only
		// once.
		if(SCUtil.isVoid(requestBody)) {
			if("POST".equalsIgnoreCase(httpMethod) || "PUT".equalsIgnoreCase(httpMethod)) {
				requestBody = getRequestBody(inputEl, ctx);
				logger.debug("SCUIRestAPIManager invokeRESTApi Method:"+httpMethod+"request Body is"+requestBody);
			}else if("PATCH".equalsIgnoreCase(httpMethod)) {
				requestBody=getRequestBodyForPatch(inputEl, ctx);
				logger.debug("SCUIRestAPIManager invokeRESTApi Method: PATCH request Body is"+requestBody);
			}
		}
		
		try {
			responseObject = RESTUtils.executeRemoteAPICall(restAPIurl, new HashMap<String, String>(),
					getHeaders(ctx), httpMethod, requestBody);
		}catch(Exception exception) {
			// Any other exception, such as a connection error, is passed on as an IOException.
			if(exception instanceof YFCException) {
				YFCException yfcException = (YFCException) exception;
				String simResponseCode = yfcException.getAttribute("SIMResponseCode");
				String simResponseMessage = yfcException.getAttribute("SIMResponseMessage");	
				// SIMResponseCode must be numeric, or parseInt throws NumberFormatException.
				if(Integer.parseInt(simResponseCode)==403) { 
					if(numberOfRetriesCompleted<numberOfRetries) {
						Element getTokenInput = SCXmlUtil.createDocument("Token").getDocumentElement();
						SCXmlUtil.setAttribute(getTokenInput, "Action", "REFRESH");
						Element getTokenOutput = (Element) SCUIMashupHelper.invokeMashup("isf.login.getToken", getTokenInput, ctx);
						String newJWTToken = SCXmlUtil.getAttribute(getTokenOutput, "JWT");
						
						// If the refresh yields no token, no retry is made and the 403 is
						// reported below.
						if(!SCUtil.isVoid(newJWTToken)) {
							numberOfRetriesCompleted = numberOfRetriesCompleted+1;
							// getHeaders reads the token from the session, not from the jwtToken
							// parameter. The retry uses the new token only because it is stored
							// here first.
							ctx.getSession().setAttribute("USER_JWT", newJWTToken);
							return invokeRESTApi(httpMethod,relativeURL, restEndPointURL,newJWTToken,inputEl,ctx,numberOfRetries,requestBody);
						}
						responseObject.put("httpStatuscode", 403);
					} else {
						numberOfRetriesCompleted = 0;
						String errorCode ="HTTP Request failed: "+String.valueOf(simResponseCode);
						String errorDesc = errorCode;
						throwException(errorCode, errorDesc);
					}	  
				  }else {
					  //if response code is any other than 403
					  JSONObject errorObjectTmp=new JSONObject();
					  // Non-403 errors are reshaped like a normal response, so the status check
					  // below reports them. The "errorMessage" key is the one looked up there.
					  errorObjectTmp.put("errorMessage",simResponseMessage);
					  responseObject.put("responseString", errorObjectTmp.toString());
					  responseObject.put("httpStatuscode", Integer.parseInt(simResponseCode));
				  }
				} else {
					throw exception instanceof IOException ? (IOException) exception : new IOException(exception);
				}
		}	
		if("GET".equalsIgnoreCase(httpMethod) && !SCUIUtils.isVoid(responseObject.optString("responseHeaders"))) {
			JSONObject responeHeaders = responseObject.getJSONObject("responseHeaders");
			String tmpNextPageToken = responeHeaders.optString("next_page_token");
			if(!SCUIUtils.isVoid(tmpNextPageToken))
				nextPageToken = tmpNextPageToken;
		}
		httpStatuscode = responseObject.optInt("httpStatuscode");
		responseString = responseObject.optString("responseString");
		logger.debug("SCUIRestAPIManager: The http response code is"+httpStatuscode);
		// Only 2xx counts as success. An empty body here makes execute return an ApiSuccess
		// element.
		if(httpStatuscode>=200 && httpStatuscode <300) {
			return responseString;
		}else {
			String errorCode ="HTTP Request failed: "+String.valueOf(httpStatuscode);
			String errorDesc = errorCode;
			// The substring check avoids parsing bodies that cannot carry an errorMessage field.
			if(!SCUtil.isVoid(responseString)&& responseString.contains("errorMessage")) {
				JSONObject errorJson = new JSONObject(responseString);
				errorDesc= errorJson.optString("errorMessage");
			}
			throwException(errorCode, errorDesc);
		}
		
		// throwException always throws, so this line only satisfies the return type.
		return "";
	}
	
	/**
	 * Always throws. The code and description appear both as Error attributes and as Name/Value
	 * Attribute children.
	 */
	private void throwException(String errorCode,String errorDesc) {
		YFCDocument aDoc = YFCDocument.createDocument("Errors");
		YFCElement root = aDoc.getDocumentElement();
		// <Errors> is created
		//  append a child element "Error"
		YFCElement childElement = root.createChild("Error");
		childElement.setAttribute("ErrorCode", errorCode);
		childElement.setAttribute("ErrorDescription", errorDesc);
		YFCElement attr1 = childElement.createChild("Attribute");
		attr1.setAttribute("Name", "ErrorCode");
		attr1.setAttribute("Value", errorCode);
		YFCElement attr2 = childElement.createChild("Attribute");
		attr2.setAttribute("Name", "ErrorDescription");
		attr2.setAttribute("Value", errorDesc);

		// We have now added the element <Error> with child elements <Attribute>
		APIManager.XMLExceptionWrapper xe = new APIManager.XMLExceptionWrapper(root); throw xe;

	}

	/**
	 * Process the response received after the REST call. Convert it to xml respective to the response. 
	 * @param responseString
	 * @param mashupMetaData
	 * @param nextPageToken 
	 * @return
	 */
	private Element processRestOutput(String responseString, SCUIMashupMetaData mashupMetaData, String nextPageToken) {
		String rootName = "Entity";
		Element elem = mashupMetaData.getMashupElement();
		// The XML root name comes from the first element under API/Template in the mashup
		// definition, or "Entity" if there is none.
		Element templateElem = SCXmlUtil.getChildElement(SCXmlUtil.getChildElement(elem, "API"), "Template");
		if(!SCUIUtils.isVoid(templateElem)) {
			Element template = SCXmlUtil.getFirstChildElement(templateElem);
			if(!SCUIUtils.isVoid(template)) {
				rootName = template.getNodeName();
			}
		}
		
		Element output = SCUIJSONUtils.getXmlFromJSON(responseString, rootName).getDocumentElement();
		if(!SCUIUtils.isVoid(nextPageToken))
			SCXmlUtil.setAttribute(output, "NextPageToken", nextPageToken);
		return output;
	}
	
	/**
	 * Method for Convert  the input XML to JSON Object
	 * @param inputEl
	 * @param ctx
	 * @return
	 */
	protected String getRequestBody(Element inputEl, SCUIContext ctx) {
		Element inputChild = SCXmlUtil.getFirstChildElement(inputEl);
		Element restInput = SCXmlUtil.getCopy(inputChild);
		String rootName =restInput.getNodeName();
		String inputJSON = SCUIJSONUtils.getJSONFromXML(restInput, ctx);
		String body = "";
		try {
			// The JSON is keyed by the element's own name, so only its contents are sent. For
			// example, <Order A="1"/> sends the Order object's fields without an "Order" wrapper.
			body = ((JSONObject)new JSONObject(inputJSON).get(rootName)).toString();
		} catch (JSONException e) {
			throw new SCUIJSONException(e);
		}
		return body;
	}
	
	/**
	 * Method for Convert  the input XML patch to JSON Object
	 * @param inputEl
	 * @param ctx
	 * @return
	 */
	protected String getRequestBodyForPatch(Element inputEl,SCUIContext ctx) {
		Element inputChild=SCXmlUtil.getFirstChildElement(inputEl);
		Element restInput=SCXmlUtil.getCopy(inputChild);
		String rootName=restInput.getNodeName();
		// getFirstChild returns any node, so the patch element must be the very first node of the
		// child, with no text before it. The body sent is the JSON array under that name.
		String patchName=restInput.getFirstChild().getNodeName();
		String inputJSON=SCUIJSONUtils.getJSONFromXML(restInput,ctx);
		String body="";
		try {
			JSONObject input=(JSONObject)new JSONObject(inputJSON).get(rootName);
			body=input.getJSONArray(patchName).toString();
		} catch (JSONException e) {
			throw new SCUIJSONException(e);
		}
		return body;
	}
	

	/**
	 * This method validates the input required for the mashup. 
	 * Input required is valued for HTTPMethod, RestURL and RestEndPointConfigProperty.
	 * @param inputEl
	 * @param mashupMetaData
	 */
	protected void validateMashupInput(Element inputEl, SCUIMashupMetaData mashupMetaData) {
		String httpMethod = SCXmlUtil.getAttribute(inputEl, "HTTPMethod");
		String restURL = SCXmlUtil.getAttribute(inputEl, "RestURL");
		String restEndpoint = SCXmlUtil.getAttribute(inputEl, "RestEndPointConfigProperty");
		if(SCUIUtils.isVoid(httpMethod)||SCUIUtils.isVoid(restURL)) {
			raiseExceptionForInputValidation("SCUIRestAPIManager:MashupInput Validation failed.HTTPMethod and RestURL needs to be passed: ", mashupMetaData.getMashupId());
		}
		// httpMethod cannot be null here, because the void check above throws. The check here
		// ignores case.
		boolean isHttpMethodValid = httpMethod.equalsIgnoreCase("GET")||httpMethod.equalsIgnoreCase("POST")||httpMethod.equalsIgnoreCase("PATCH")||httpMethod.equalsIgnoreCase("PUT")||httpMethod.equalsIgnoreCase("DELETE");
		if(!isHttpMethodValid) {
			raiseExceptionForInputValidation("SCUIRestAPIManager:MashupInput Validation failed.HTTPMethod is not a valid value: ", mashupMetaData.getMashupId());
		}
		if(SCUIUtils.isVoid(restEndpoint))
			raiseExceptionForInputValidation("SCUIRestAPIManager:MashupInput Validation failed.RestEndPointConfigProperty is missing: ", mashupMetaData.getMashupId());
	}
	
	/**
	 * Get the end point from the configured property
	 * @param restEndPointConfigProperty
	 * @param mashupid
	 * @return restEndPointURL
	 */
	protected String getRESTendPoint(String restEndPointConfigProperty, String mashupid) {
		// The attribute names a property, and the endpoint is that property's value.
		String restEndPointURL=APIManager.getInstance().getProperty(restEndPointConfigProperty);
		if(SCUIUtils.isVoid(restEndPointURL)) {
			raiseExceptionForInputValidation("SCUIRestAPIManager:"+restEndPointConfigProperty+"is not a valid value ", mashupid);
		}
		return restEndPointURL;
	}
	
	/**
	 * Raise exception
	 * @param errorMsg
	 * @param mashupid
	 */
	protected void raiseExceptionForInputValidation(String errorMsg, String mashupid) {
		logger.error(errorMsg);
		SCUIMashupException exception =  new SCUIMashupException(errorMsg+mashupid);
		exception.setAttribute("mashupid", mashupid);
		throw exception;
	}
	
	/**
	 * Getting JWT token from session object "USER_JWT"
	 * @param ctx
	 * @return jwttoken
	 */
	protected String getJWTAuthToken(SCUIContext ctx) {
		String jwtToken = (String)ctx.getSession().getAttribute("USER_JWT");
		if(SCUIUtils.isVoid(jwtToken)) {
			logger.debug("SCUIRestAPIManager: JWT token is not set on the session object");
			// An empty token still produces an "Authorization: Bearer " header.
			return "";
		}
		return jwtToken;
	}

	/**
	 * Final, so every call goes through massageInput. Subclasses customise that method instead.
	 */
	public final Element processInput(Element inputEl, SCUIMashupMetaData mashupMetaData,
			SCUIContext uiContext)
	{
		inputEl = massageInput(inputEl, mashupMetaData, uiContext);
		return inputEl;
	}

	/**
	 * Final, so every result goes through massageOutput.
	 */
	public final Element processOutput(Element outputEl, SCUIMashupMetaData mashupMetaData,
			SCUIContext uiContext)
	{
		outputEl = massageOutput(outputEl, mashupMetaData, uiContext);
		return outputEl;
	}
	
	public Element massageInput(Element inputEl, SCUIMashupMetaData mashupMetaData,
			SCUIContext uiContext)
	{
		return inputEl;
	}
	

	public Element massageOutput(Element outEl, SCUIMashupMetaData mashupMetaData,
			SCUIContext uiContext)
	{
		return outEl;
	}

}
