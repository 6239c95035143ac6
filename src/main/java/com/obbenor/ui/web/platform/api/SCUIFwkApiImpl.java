/*
 * Serves two XML APIs for per-user UI state records. getUserUiStateList sets an entity template
 * and runs the entity list operation, returning its output. manageUserUiState casts the
 * environment, wraps the document and delegates to a private overload. That overload validates the
 * root element and its key attributes, looks up the stored record, and creates, updates or deletes
 * it according to the Action attribute. Both public methods wrap their work in an optional timer
 * that is ended in finally, so it closes even when an exception is thrown.
 */
package com.obbenor.ui.web.platform.api;

import com.pelmevel.shared.dbclasses.Plt_User_Ui_StateDBHome;
import com.pelmevel.shared.dbi.Plt_User_Ui_State;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.core.YCPEntityApi;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogLevel;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.japi.YFSEnvironment;

import org.w3c.dom.Document;

public class SCUIFwkApiImpl {

	 // Logger
	private static  YFCLogCategory cat = YFCLogCategory.instance(SCUIFwkApiImpl.class);
	
	private static final String DELETE_ACTION = "Delete" ;
	private static final String MODIFY_ACTION = "Modify" ;
	static final String CREATE_ACTION = "Create" ;			
	private static final String ACTION = "Action" ;
	/**
	 * API name used to look up the manage response template; GET_STATE_LIST plays the same role
	 * when the list template is set.
	 */
	private static final String MANAGE_STATE = "manageUserUiState" ;
	private static final String GET_STATE_LIST = "getUserUiStateList" ;

	
	/**
	 * getUserUiStateList
	 * 
	 * Fetches the list of UI states 
	 *
	 * @param oEnv
     * @param docInput
	 * *<p/>
	 * An element in input XML may look like:
	 *
	 * <p/>
	 * <pre>
	 * 	<UserUiState ApplicationName="" ScreenName="" ComponentName="">	
	 * </pre>
	 *
	 */
	public static Document getUserUiStateList(YFSEnvironment oEnv, Document docInput)
			throws Exception {

		if( cat.isTimerEnabled() ) {
			cat.beginTimer("SCUIFwkApiImpl: getUserUiStateList");					
		}
		try {
			//Get YFSContext from YFSEnvironment	
			YFSContext ctx = (YFSContext)oEnv;			

			//Create YFCDocument from input Document
			YFCDocument inpDoc = YFCDocument.getDocumentFor(docInput);
			

			//Set the entity template for the list call
			YCPTemplateManager.getInstance().setEntityTemplate(ctx, GET_STATE_LIST, inpDoc, "listUserUiState");
					
			// Invokes the listUserUiState entity operation on the input document; a void result is
			// returned to the caller as null rather than as an empty document.
			YFCDocument outDoc = YCPEntityApi.getInstance().invoke(ctx, "listUserUiState", inpDoc, (YFCElement) null);
			if (YFCObject.isVoid(outDoc)) {
				return null;		
			} else {
				return outDoc.getDocument();			
			}
						
		} finally {

			if( cat.isTimerEnabled() )
			{					
				cat.endTimer("SCUIFwkApiImpl: getUserUiStateList");					
			}
		}

	}

	
	/**
	 * manageUserUiState
	 * 
	 * This method manages UI state 
	 *
	 * @param oEnv
     * @param docInput
	 * *<p/>
	 * An element in input XML may look like:
	 *
	 * <p/>
	 * <pre>
	 * 	<UserUiState ApplicationName="" ScreenName="" ComponentName="" Definition="" Action="Create|Delete|Modify">	
	 * </pre>
	 *
	 */
	public static Document manageUserUiState(YFSEnvironment oEnv, Document docInput)
	throws Exception {
	
		if( cat.isTimerEnabled() ) {
			cat.beginTimer("SCUIFwkApiImpl: manageUserUiState");					
		}
		try {
			YFSContext ctx = (YFSContext)oEnv;			
			YFCDocument inDoc = YFCDocument.getDocumentFor(docInput);
			YFCDocument outDoc = manageUserUiState(ctx, inDoc);
			return outDoc.getDocument();
		} finally {

			if( cat.isTimerEnabled() )
			{					
				cat.endTimer("SCUIFwkApiImpl: manageUserUiState");						
			}
		}		
	}		 			 	

		
	/**
	 * Creates, modifies or deletes the UI state described by the input element.
	 * 
	 */
	private static YFCDocument manageUserUiState(YFSContext oEnv,
			YFCDocument inDoc) throws YFCException {
		
		YFCElement elemRoot = inDoc.getDocumentElement();
		String sAction = null;
		YFCDocument outDoc = null;
		// The root element must carry the entity's XML name; a missing or differently named root
		// is rejected before any database work.
		if (elemRoot == null 
				|| ! (elemRoot.getNodeName().equals(Plt_User_Ui_StateDBHome.getInstance().getXMLName()))) {		
			if (cat.isEnabledFor(YFCLogLevel.ERROR)) {	
				cat.error("SCUIFwkApiImpl: Invalid Input XML");
				cat.error("SCUIFwkApiImpl: Throwing Exception");
			}
			YFCException oExcept = new YFCException("Invalid Input XML");		
			throw oExcept;	
		}
	
		// All four attributes are required for every action, including Delete, so a delete request
		// must still carry a non-void Definition.
		if (YFCObject.isVoid(elemRoot.getAttribute("ApplicationName"))
				|| YFCObject.isVoid(elemRoot.getAttribute("ScreenName"))
				|| YFCObject.isVoid(elemRoot.getAttribute("ComponentName"))
				|| YFCObject.isVoid(elemRoot.getAttribute("Definition"))) {
			if (cat.isEnabledFor(YFCLogLevel.ERROR)) {	
				cat.error("SCUIFwkApiImpl: Mandatory parameters not passed");
				cat.error("SCUIFwkApiImpl: Throwing Exception");
			}
			YFCException oExcept = new YFCException("Mandatory parameters not passed");		
			throw oExcept;	
		}
		// Looks up the stored record by key using the root element; null means no such record
		// exists.
		Plt_User_Ui_State state = 
			Plt_User_Ui_StateDBHome.getInstance().selectWithKey(oEnv, elemRoot);
			
		sAction = elemRoot.getAttribute(ACTION);
		// Delete and Modify need a stored record; the exception carries the screen and component
		// names so the caller can tell which state was missing.
		if (state == null
				&& (YFCObject.equals(DELETE_ACTION, sAction) || YFCObject.equals(MODIFY_ACTION, sAction))) {
			if (cat.isEnabledFor(YFCLogLevel.ERROR)) {	
				cat.error("SCUIFwkApiImpl: UI State not found");
				cat.error("SCUIFwkApiImpl: Throwing Exception");
			}
			YFCException oExcept = new YFCException("UI State not found");
			
			oExcept.setAttribute("ScreenName", elemRoot.getAttribute("ScreenName"));
			oExcept.setAttribute("ComponentName", elemRoot.getAttribute("ComponentName"));			
			throw oExcept;		
		}		
		// Any other action, whether Create, a missing Action or an unknown value, creates the
		// record when none exists. For an existing record every action except Delete overwrites it
		// from the input, so Create on an existing key behaves like Modify.
		if (state == null) {			
			state = Plt_User_Ui_State.newInstance(oEnv);
			state.readXML(elemRoot);
			state.updateRecursive();
		} else {
			if (YFCObject.equals(DELETE_ACTION, sAction)) {
				// The deleted object is still used below to build the response XML.
				state.deleteRecursive();					
			}			
			else {
				state.readXML(elemRoot);
				state.updateRecursive();
			}
		}
		
		outDoc = YFCDocument.createDocument();
		YFCDocument docTemplate = YCPTemplateManager.getInstance()
			 			.getAPITemplate(oEnv, MANAGE_STATE, null, null);			
		
		// Without a configured API template the full record XML is returned; otherwise the
		// template's root element is passed to shape the output.
		if (docTemplate == null) {
			outDoc.appendChild(state.getXML(outDoc, null));					
		} else {
			outDoc.appendChild(state.getXML(outDoc, docTemplate
	 			.getDocumentElement()));		
		}
		return outDoc;
 	}	
}
