/*
 * Builds the "Page" XML input for paginated API calls and decides whether a mashup is paginated
 * and whether its page size came from the UI. constructPaginationAPIInput takes its settings from
 * a controller mashup reference or a mashup reference element, and checks them through
 * getPaginationStrategy, getPageSize and getPageNumber, which throw SCUIException tagged with the
 * bad parameter's name. The checked strategy is kept in a thread-local for
 * getLocalPaginationStrategy on the same thread. Whether a mashup is paginated is cached in its
 * metadata after the first check. Page-size-from-UI is cached per request under mashupId +
 * "_pageSizeFromUI".
 */
package com.obbenor.ui.web.platform.utils;

import com.ibm.sterling.G11N;
import com.obbenor.baseutil.SCXmlUtil;
import com.obbenor.ui.web.framework.SCUIException;
import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.extensions.ISCUIMashup;
import com.obbenor.ui.web.framework.helpers.SCUIMashupHelper;
import com.obbenor.ui.web.framework.mashup.SCUIMashupMetaData;
import com.obbenor.ui.web.framework.mashup.SCUIMashupRegistry;
import com.obbenor.ui.web.framework.utils.SCUIUtils;
import com.obbenor.ui.web.platform.controller.SCUIXAPIControllerMashupRefObj;
import com.obbenor.ui.web.platform.controller.SCUIXAPIControllerObject;
import com.obbenor.ui.web.platform.mashup.SCUIPaginatedXAPIMashup;
import com.obbenor.ui.web.platform.struts.SCUIPageUtil;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogLevel;

import org.w3c.dom.Element;

public class SCUIPaginationUtils {
    private static YFCLogCategory logger = YFCLogCategory.instance(SCUIPaginationUtils.class);
    /**
     * These names are attributes read from the mashup reference element, or a child element in the
     * case of scPreviousPageRecord, and also appear as the parameter name on thrown exceptions.
     */
    private static final String SC_PREVIOUS_PAGE_RECORD_PARAMETER_NAME = "scPreviousPageRecord";
    private static final String SC_PAGINATION_REFRESH_PARAMETER_NAME = "scPaginationRefresh";
    private static final String SC_PAGE_SET_TOKEN_PARAMETER_NAME = "scPageSetToken";
    private static final String SC_PAGE_NUMBER_PARAMETER_NAME = "scPageNumber";
    private static final String SC_PAGE_SIZE_PARAMETER_NAME = "scPageSize";
    private static final String SC_PAGINATION_STRATEGY_PARAMETER_NAME = "scPaginationStrategy";
    /**
     * Keys set on SCUIException so callers can tell which parameter was rejected.
     */
    public static final String PARAMETER_NAME_ATTR_NAME="Parameter Name";
    public static final String PARAMETER_VALUE_ATTR_NAME="Parameter Value";
    /**
     * One value per thread, false until setCufMode runs. Nothing in this class resets it, so once
     * set, later calls on that thread keep seeing true.
     */
    private static ThreadLocal<Boolean> isCuf = new ThreadLocal<Boolean>(){

        @Override
        protected Boolean initialValue(){
            return false;
        }

    };

    /**
     * Holds the upper-cased strategy from the latest successful constructPaginationAPIInput on the
     * current thread, and null before any call.
     */
    private static ThreadLocal<String> paginationStrategyLocal = new ThreadLocal<String>(){

        @Override
        protected String initialValue(){
            return null;
        }

    };

    /**
     * Returns a detached Page element. When mashupRefObj is null, all settings come from
     * mashupRefElement, which must then be non-null. Otherwise only strategy and size come from
     * the object, and the page number is fixed at 1, with no token and no refresh.
     */
    public static Element constructPaginationAPIInput(SCUIXAPIControllerMashupRefObj mashupRefObj, Element mashupRefElement,
                                                      Element inputEl, SCUIContext uiContext) {
        String paginationStrategy = null;
        int pageSize = 0;
        int pageNumber = 0;
        String pageSetToken = null;
        boolean refresh = false;
        if (mashupRefObj == null) {
            paginationStrategy = mashupRefElement.getAttribute(SC_PAGINATION_STRATEGY_PARAMETER_NAME);
            paginationStrategy = getPaginationStrategy(paginationStrategy);
            String pageSizeStr = mashupRefElement.getAttribute(SC_PAGE_SIZE_PARAMETER_NAME);
            pageSize = getPageSize(pageSizeStr);
            String pageNumberStr = mashupRefElement.getAttribute(SC_PAGE_NUMBER_PARAMETER_NAME);
            pageNumber = getPageNumber(pageNumberStr);
            pageSetToken = getPageSetToken(mashupRefElement);
            refresh = isRefresh(mashupRefElement);
        }else{
        	paginationStrategy = mashupRefObj.getPaginationStrategy();
            paginationStrategy = getPaginationStrategy(paginationStrategy);
            String pageSizeStr = mashupRefObj.getPageSize();
            pageSize = getPageSize(pageSizeStr);
            // Page 1 means the NEXTPAGE previous-record lookup below never runs on this path, so
            // mashupRefElement is not read here.
            pageNumber = 1;
        }
        // This is set only after strategy and size checks pass, so a call that throws leaves the
        // thread's previous value in place.
        paginationStrategyLocal.set(paginationStrategy);
        // Example: strategy "nextpage", no size and number "3" give <Page
        // PaginationStrategy="NEXTPAGE" PageSize="30" PageNumber="3"> with PreviousPage
        // PageNumber="2" holding the copied record, followed by API/Input and an empty Template.
        Element rootEl = SCXmlUtil.createDocument("Page").getDocumentElement();
        rootEl.setAttribute("PaginationStrategy", paginationStrategy);
        rootEl.setAttribute("PageSize", Integer.toString(pageSize));
        // A missing page number on the element path stays 0 and is written as "0".
        rootEl.setAttribute("PageNumber", Integer.toString(pageNumber));
        if(refresh) {
            rootEl.setAttribute("Refresh", "Y");
        }
        // The token is added only when SCUIPageUtil accepts it for this context. On the object
        // path it is null.
        if(SCUIPageUtil.getInstance().isValidPageSetToken(uiContext, pageSetToken)) {
            rootEl.setAttribute("PageSetToken", pageSetToken);
        }
        // NEXTPAGE always gets a PreviousPage child, empty on page 1. From page 2 on, it must
        // carry the previous page's last record so the next page can start after it.
        if("NEXTPAGE".equalsIgnoreCase(paginationStrategy)) {
            Element prevPageEl = SCXmlUtil.createChild(rootEl, "PreviousPage");
            if(pageNumber > 1) {
                prevPageEl.setAttribute("PageNumber", Integer.toString(pageNumber-1));
                // The record must be supplied as a scPreviousPageRecord child. Only its first
                // child element is copied, and a missing child throws before anything is returned.
                Element prevPageRecEl = SCXmlUtil.getChildElement(mashupRefElement, SC_PREVIOUS_PAGE_RECORD_PARAMETER_NAME);
                if(prevPageRecEl == null) {
                    SCUIException scex = new SCUIException("Last record of previous page could not be found for NEXTPAGE pagination");
                    if (logger.isEnabledFor(YFCLogLevel.ERROR)) {
                        logger.error("SCUIPaginatedXAPIMashupAction: Last record of previous page could not be found for NEXTPAGE pagination");
                        logger.error(G11N.getString("resources/afc",
                                "SCUIPaginatedXAPIMashupAction: Throwing Exception"));
                    }
                    scex.setAttribute(PARAMETER_NAME_ATTR_NAME, SC_PREVIOUS_PAGE_RECORD_PARAMETER_NAME);
                    throw scex;
                }
                SCXmlUtil.importElement(prevPageEl, SCXmlUtil.getFirstChildElement(prevPageRecEl));
            }
        }
        else if(pageNumber > 1) {
            rootEl.setAttribute("PageNumber", Integer.toString(pageNumber));
        }
        // The API element's Name is written blank and its Template empty. The request input, if
        // given, is copied under Input.
        Element apiEl = SCXmlUtil.createChild(rootEl, "API");
        apiEl.setAttribute("Name", "");
        Element apiInputEl = SCXmlUtil.createChild(apiEl, "Input");
        if(inputEl != null) {
            SCXmlUtil.importElement(apiInputEl, inputEl);
        }
        SCXmlUtil.createChild(apiEl, "Template");
        return rootEl;
    }

    /**
     * Returns true is page size is specified from UI; false otherwise.
     * Also sets the correct flag as a request attribute.
     * @param mashupInputObj Mashup input element
     * @param mashupRefId MashupReferenceId
     * @param mashupId Mashup Id
     * @param uiContext SCUIContext
     * @return true if the page size comes from the UI
     */
    public static boolean isInputFromUI(Element mashupInputObj, String mashupRefId, String mashupId, SCUIContext uiContext){
        // A result already cached as a String request attribute wins and is returned without
        // checking the input again. Otherwise the result is true when the input carries scPageSize
        // or is itself a Page element, and it is cached for later calls. For example, input
        // <Page/> for mashup "m1" returns true and stores "true" under "m1_pageSizeFromUI".
        boolean flag = false;

        Object pageSizeFromUI = uiContext.getRequest().getAttribute(
                mashupId + "_pageSizeFromUI");
        if (pageSizeFromUI instanceof String) {
            String uiFlag = (String) uiContext.getRequest().getAttribute(
                    mashupId + "_pageSizeFromUI");
            if (uiFlag != null && "true".equals(uiFlag)) {
                flag = true;
            }
            return flag;
        }
        if (mashupInputObj != null
                && !SCUIUtils.isVoid((mashupInputObj)
                        .getAttribute(SC_PAGE_SIZE_PARAMETER_NAME))) {
            flag = true;
            setPageSizeFromUIFlag(mashupId, uiContext, flag);
        } else if (mashupInputObj != null && "Page".equals(mashupInputObj.getNodeName())) {
            flag = true;
            setPageSizeFromUIFlag(mashupId, uiContext, flag);
        } else {
            flag = false;
            setPageSizeFromUIFlag(mashupId, uiContext, flag);
        }
        return flag;
    }

    /**
     * The flag is stored as the String "true" or "false" because both readers accept only String
     * attributes.
     */
    private static void setPageSizeFromUIFlag(String mashupId, SCUIContext uiContext, boolean flag) {
        String flagString = "false";
        if(flag)
            flagString = "true";
        uiContext.getRequest().setAttribute(mashupId+"_pageSizeFromUI", flagString);
    }

    /**
     * API to be used externally. This will not set the flag for the mashup.
     * @param mashupId Mashup Id
     * @param uiContext SCUIContext
     * @return boolean
     */
    public static boolean isPageSizeFromUI(String mashupId, SCUIContext uiContext){
        // Only reads the cached attribute. It returns false when isInputFromUI has not yet run for
        // this mashup in the request.
        boolean flag = false;

        Object pageSizeFromUI = uiContext.getRequest().getAttribute(
                mashupId + "_pageSizeFromUI");
        if (pageSizeFromUI instanceof String) {
            String uiFlag = (String) uiContext.getRequest().getAttribute(
                    mashupId + "_pageSizeFromUI");
            if (uiFlag != null && "true".equals(uiFlag)) {
                flag = true;
            }
        }
        return flag;
    }
    /**
     * Passes a null mashup reference object, so every setting is read from mashupRefElement.
     */
    public static Element constructPaginationAPIInput(Element mashupRefElement, Element inputEl, SCUIContext uiContext) {
        return constructPaginationAPIInput(null, mashupRefElement, inputEl, uiContext);
    }

    /**
     * Matching ignores case and returns the upper-cased form. For example, "rownum" returns
     * "ROWNUM", while "paged" throws with Parameter Value "PAGED". A void input throws before
     * upper-casing.
     */
    public static String getPaginationStrategy(String paginationStrategy) {
        if(SCUIUtils.isVoid(paginationStrategy)) {
            SCUIException scex = new SCUIException("Unknown pagination strategy");
            if (logger.isEnabledFor(YFCLogLevel.ERROR)) {
                logger.error("SCUIPaginatedXAPIMashupAction: Unknown pagination strategy");
                logger.error(G11N.getString("resources/afc",
                        "SCUIPaginatedXAPIMashupAction: Throwing Exception"));
            }
            scex.setAttribute(PARAMETER_NAME_ATTR_NAME, SC_PAGINATION_STRATEGY_PARAMETER_NAME);
            scex.setAttribute(PARAMETER_VALUE_ATTR_NAME,paginationStrategy);
            throw scex;
        }
        paginationStrategy = paginationStrategy.toUpperCase();
        if(!"GENERIC".equals(paginationStrategy) &&
           !"NEXTPAGE".equals(paginationStrategy) &&
           !"RESULTSET".equals(paginationStrategy) &&
           !"ROWNUM".equals(paginationStrategy)) {
            SCUIException scex = new SCUIException("Unknown pagination strategy");
            if (logger.isEnabledFor(YFCLogLevel.ERROR)) {
                logger.error("SCUIPaginatedXAPIMashupAction: Unknown pagination strategy");
                logger.error(G11N.getString("resources/afc",
                        "SCUIPaginatedXAPIMashupAction: Throwing Exception"));
            }
            scex.setAttribute(PARAMETER_NAME_ATTR_NAME, SC_PAGINATION_STRATEGY_PARAMETER_NAME);
            scex.setAttribute(PARAMETER_VALUE_ATTR_NAME,paginationStrategy);
            throw scex;
        }
        return paginationStrategy;
    }

    /**
     * An empty or missing value falls back to 30. "0" and "-5" are rejected as non-positive, and
     * text such as "abc" fails parsing and is rethrown as SCUIException with the parse error as
     * cause.
     */
    private static int getPageSize(String pageSize) {
        int pageSizeInt = 0;
        if(SCUIUtils.isVoid(pageSize)) {
            pageSize = "30";
        }
        try {
            pageSizeInt = Integer.parseInt(pageSize);
            if(pageSizeInt <= 0) {
                SCUIException scex = new SCUIException("Invalid parameter value for pagination page size");
                if (logger.isEnabledFor(YFCLogLevel.ERROR)) {
                    logger.error("SCUIPaginatedXAPIMashupAction: Invalid parameter value for pagination page size");
                    logger.error(G11N.getString("resources/afc",
                            "SCUIPaginatedXAPIMashupAction: Throwing Exception"));
                }
                scex.setAttribute(PARAMETER_NAME_ATTR_NAME, SC_PAGE_SIZE_PARAMETER_NAME);
                scex.setAttribute("Parmeter Value",pageSize);
                throw scex;
            }
            return pageSizeInt;
        }catch (NumberFormatException nfe) {
            SCUIException scex = new SCUIException("Invalid parameter value for pagination page size", nfe);
            if (logger.isEnabledFor(YFCLogLevel.ERROR)) {
                logger.error("SCUIPaginatedXAPIMashupAction: Invalid parameter value for pagination page size "+
                		scex.getExceptionString());
                logger.error(G11N.getString("resources/afc",
                        "SCUIPaginatedXAPIMashupAction: Throwing Exception"));
            }
            scex.setAttribute(PARAMETER_NAME_ATTR_NAME, SC_PAGE_SIZE_PARAMETER_NAME);
            scex.setAttribute("Parmeter Value",pageSize);
            throw scex;
        }
    }

    /**
     * Unlike page size there is no default, so a void value returns 0 and later checks for
     * pageNumber > 1 treat it like page 1. "2" returns 2. "0" and non-numeric input throw.
     */
    private static int getPageNumber(String pageNumber) {
        int pageNumberInt = 0;
        if(!SCUIUtils.isVoid(pageNumber)) {
            try {
                pageNumberInt = Integer.parseInt(pageNumber);
                if(pageNumberInt <= 0) {
                    SCUIException scex = new SCUIException("Invalid parameter value for page number");
                    if (logger.isEnabledFor(YFCLogLevel.ERROR)) {
                        logger.error("SCUIPaginatedXAPIMashupAction: Invalid parameter value for pagination page size");
                        logger.error(G11N.getString("resources/afc",
                                "SCUIPaginatedXAPIMashupAction: Throwing Exception"));
                    }
                    scex.setAttribute(PARAMETER_NAME_ATTR_NAME, SC_PAGE_NUMBER_PARAMETER_NAME);
                    scex.setAttribute("Parmeter Value",pageNumber);
                    throw scex;
                }
            }catch (NumberFormatException nfe) {
                SCUIException scex = new SCUIException("Invalid parameter value for page number", nfe);
                if (logger.isEnabledFor(YFCLogLevel.ERROR)) {
                    logger.error("SCUIPaginatedXAPIMashupAction: Invalid parameter value for pagination page size "+
                    		scex.getExceptionString());
                    logger.error(G11N.getString("resources/afc",
                            "SCUIPaginatedXAPIMashupAction: Throwing Exception"));
                }
                scex.setAttribute(PARAMETER_NAME_ATTR_NAME, SC_PAGE_NUMBER_PARAMETER_NAME);
                scex.setAttribute("Parmeter Value",pageNumber);
                throw scex;
            }
        }
        return pageNumberInt;
    }

    private static String getPageSetToken(Element mashupRefElem) {
        // A missing attribute gives an empty string, which is then left to isValidPageSetToken.
        return mashupRefElem.getAttribute(SC_PAGE_SET_TOKEN_PARAMETER_NAME);
    }

    private static boolean isRefresh(Element mashupRefElem) {
        // Refresh is on only when SCUIUtils.isTrue accepts the attribute value.
        return SCUIUtils.isTrue(mashupRefElem.getAttribute(SC_PAGINATION_REFRESH_PARAMETER_NAME));
    }

    /**
     * Resolves the mashup reference to its registry metadata and uses the cached flag when set.
     * Otherwise it creates the mashup class by reflection and checks whether it is a
     * SCUIPaginatedXAPIMashup. A reflection failure is logged and cached as false. For a paginated
     * mashup, the page size type is copied from the reference into metadata on the first call that
     * finds it unset.
     */
    public static boolean isPaginationMashup(SCUIContext uiContext, SCUIXAPIControllerObject xapiControllerObj, String mashupRefId) {
        boolean flag = false;
        SCUIXAPIControllerMashupRefObj mashupRefObj = SCUIXAPIControllerUtils.getMashupRefObj(xapiControllerObj, mashupRefId);
        String mashupId = mashupRefObj.getMashupId();
        SCUIMashupRegistry mashupRegistry = SCUIMashupHelper.getMashupRegistry(uiContext);
        SCUIMashupMetaData metadata = mashupRegistry.getMashupMetaData(mashupId);
        if (metadata.isPaginationMashupPropertySet()){
        	flag= metadata.isPaginationMashup();
        }
        else{
	        String className = metadata.getMashupClassName();
			try {
				Class mashupClass = Class.forName(className);
				Object mashupObj = mashupClass.newInstance();
				if (mashupObj instanceof SCUIPaginatedXAPIMashup){
					flag = true;
				}
			} catch (ClassNotFoundException | InstantiationException
					| IllegalAccessException e) {
				logger.error("SCUIPaginationUtils: Could not create the mashup class " + className, e);
			}
			metadata.setIsPaginationMashup(flag);
        }
        if (flag && !metadata.isPageSizeTypeSet())
        {
            metadata.setPageSizeType(mashupRefObj.getPageSizeType());
        }
        return flag;
    }

    /**
     * Checks if the mashup is paginated. Sets the true/false flag in SCUIMashupMetadata object
     *
     * @param uiContext
     * @param mashupId
     * @return true if the mashup is paginated
     */
    public static boolean isPaginationMashup(SCUIContext uiContext, String mashupId) {
        // Looks up the metadata by id and hands it to the metadata overload.
        SCUIMashupMetaData mashupMetaData = SCUIMashupHelper.getMashupRegistry(uiContext).getMashupMetaData(mashupId);
        return isPaginationMashup(uiContext, mashupMetaData);
    }

    /**
     * Checks if the mashup is paginated. Sets the true/false flag in SCUIMashupMetadata object
     *
     * @param uiContext
     * @param mashupMetaData
     * @return true if the mashup is paginated
     */
    public static boolean isPaginationMashup(SCUIContext uiContext, SCUIMashupMetaData mashupMetaData) {
        // Like the controller overload, but the registry supplies the mashup instance instead of
        // reflection, and no page size type is copied. The answer is cached in the metadata either
        // way.
        boolean returnValue = false;
        if (mashupMetaData.isPaginationMashupPropertySet())
        {
            returnValue = mashupMetaData.isPaginationMashup();
        }
        else
        {
            ISCUIMashup mashupInstance = SCUIMashupHelper.getMashupRegistry(uiContext).getMashupClassInstance(mashupMetaData);
            if (mashupInstance instanceof SCUIPaginatedXAPIMashup)
            {
                returnValue = true;
            }
            mashupMetaData.setIsPaginationMashup(returnValue);
        }
        return returnValue;
    }

    /**
     * Turns the CUF flag on for the current thread only.
     */
    public static void setCufMode()
    {
        isCuf.set(true);
    }

    public static boolean getCufMode()
    {
        return isCuf.get();
    }

    /**
     * Returns null on a thread where constructPaginationAPIInput has not yet succeeded.
     */
    public static String getLocalPaginationStrategy()
    {
        return paginationStrategyLocal.get();
    }
}
