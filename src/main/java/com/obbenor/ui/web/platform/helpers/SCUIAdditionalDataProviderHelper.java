/*
 * Builds the additional data for an API output from provider classes declared in XML.
 * loadAdditionalDataProvidersXML reads a config resource, instantiates each listed class and
 * registers it, keyed by application id, in three static maps: element registries, attribute
 * registries and an index from element path to attribute names. checkForDataProviders then walks
 * the output tree and passes each element's slash-separated name path to
 * invokeAdditionalDataProviders, which runs the attribute providers and then the element providers
 * for that path. For a given application, loading must happen before checking, otherwise lookups
 * find nothing and return quietly. A second invokeAdditionalDataProviders overload takes provider
 * declarations inline, resolves their paths against the output and calls each provider directly,
 * without the registries.
 */
package com.obbenor.ui.web.platform.helpers;

import com.obbenor.baseutil.SCXmlUtil;
import com.obbenor.ui.logging.SCUILoggerHelper;
import com.obbenor.ui.web.framework.SCUIException;
import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.utils.SCUIUtils;
import com.obbenor.ui.web.platform.handlers.ISCUIAdditionalDataProvider;
import com.obbenor.ui.web.platform.handlers.SCUIAdditionalDataProviderRegistry;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class is a helper class that reads the additional data providers xml and for
 * every given element or attribute finds and executes the required {@link ISCUIAdditionalDataProvider} data
 * providers. The exposed api {@link SCUIAdditionalDataProviderHelper#checkForDataProviders(SCUIContext, Element, Element)}
 * is the entry point that should be called to initate the process of executing the
 * data providers on the output that is generated from invoking an API.
 */
public class SCUIAdditionalDataProviderHelper {
    // Stores the data providers for elements, per application.
    private static final HashMap<String, SCUIAdditionalDataProviderRegistry> elementDataProviderManagersMap = new HashMap<String, SCUIAdditionalDataProviderRegistry>();

    // Stores the data providers for attributes, per application.
    private static final HashMap<String, SCUIAdditionalDataProviderRegistry> attributeDataProviderManagersMap = new HashMap<String, SCUIAdditionalDataProviderRegistry>();

    // Stores a HashMap of XPaths to attribute list. For a specific application
    private static final HashMap<String, HashMap<String, ArrayList<String>>> appSpecificXpathToAttrMap = new HashMap<String, HashMap<String, ArrayList<String>>>();

    private static final String ADDITIONAL_DATA_PROVIDER_CLASS = "class";

    /**
     * The config shape these names describe is a root whose AdditionalDataProvider children carry
     * a class attribute and an InterestedIn child holding Element entries (path, priority) and
     * Attribute entries (path, name, priority).
     */
    private static final String INTERESTED_IN_ELEMENT_NAME = "InterestedIn";
    private static final String ELEMENT = "Element";
    private static final String ATTRIBUTE = "Attribute";
    private static final String PRIORITY = "priority";
    private static final String PATH = "path";
    private static final String NAME = "name";
    private static final String FILE_PATH_ATTR = "filePath";
    private static String ADDITIONAL_DATA_PROVIDER_ELE_NAME = "AdditionalDataProvider";
    private static String SEPARATOR = "/";

    /**
     * Every member is static, so an instance holds no state of its own.
     */
    public SCUIAdditionalDataProviderHelper() {

    }

    /**
     * Creates the application's element registry the first time a provider is registered for it,
     * then adds the provider under the given path and priority.
     */
    private static void registerElDataProvider(String path, ISCUIAdditionalDataProvider dataProvider, int priority,
	    ServletContext servletContext) {
	String applicationId = SCUIUtils.getApplicationId(servletContext);
	SCUIAdditionalDataProviderRegistry dataProviderManager = elementDataProviderManagersMap.get(applicationId);
	if (SCUIUtils.isVoid(dataProviderManager)) {
	    dataProviderManager = new SCUIAdditionalDataProviderRegistry();
	    elementDataProviderManagersMap.put(applicationId, dataProviderManager);
	}

	dataProviderManager.registerAdditionDataProvider(path, dataProvider, priority, servletContext);
    }

    /**
     * Returns false while no element provider has been registered for this application, since its
     * registry does not exist yet.
     */
    private static boolean hasElDataProviderRegistered(String path, ServletContext servletContext) {
	String applicationId = SCUIUtils.getApplicationId(servletContext);
	SCUIAdditionalDataProviderRegistry dataProviderManager = elementDataProviderManagersMap.get(applicationId);
	if (SCUIUtils.isVoid(dataProviderManager)) {
	    return false;
	}
	return dataProviderManager.hasDataProviderRegistered(path);
    }

    /**
     * Same lazy per-application creation as registerElDataProvider, but for the attribute
     * registry, whose keys are element path plus "/" plus attribute name.
     */
    private static void registerAttrDataProvider(String path, ISCUIAdditionalDataProvider dataProvider, int priority,
	    ServletContext servletContext) {
	String applicationId = SCUIUtils.getApplicationId(servletContext);
	SCUIAdditionalDataProviderRegistry dataProviderManager = attributeDataProviderManagersMap.get(applicationId);
	if (SCUIUtils.isVoid(dataProviderManager)) {
	    dataProviderManager = new SCUIAdditionalDataProviderRegistry();
	    attributeDataProviderManagersMap.put(applicationId, dataProviderManager);
	}

	dataProviderManager.registerAdditionDataProvider(path, dataProvider, priority, servletContext);
    }

    private static boolean hasAttrDataProviderRegistered(String path, ServletContext servletContext) {
	String applicationId = SCUIUtils.getApplicationId(servletContext);
	SCUIAdditionalDataProviderRegistry dataProviderManager = attributeDataProviderManagersMap.get(applicationId);
	if (SCUIUtils.isVoid(dataProviderManager)) {
	    return false;
	}
	return dataProviderManager.hasDataProviderRegistered(path);
    }

    /**
     * Fails fast with an SCUIException carrying the filePath attribute when the resource is
     * missing or does not parse; otherwise each entry is registered in document order.
     */
    public static void loadAdditionalDataProvidersXML(String xmlPath, ServletContext servletContext) {
	Logger logger = SCUILoggerHelper.getLogger(SCUIAdditionalDataProviderHelper.class);

	if (logger.isDebugEnabled())
	    logger.debug("SCUIAdditionalDataProviderHelper: Loading additional data providers from file " + xmlPath
		    + " ... ");

	InputStream inputStream = servletContext.getResourceAsStream(xmlPath);
	if (inputStream == null) {
	    SCUIException ex = new SCUIException("additional data providers file not found");
	    ex.setAttribute(FILE_PATH_ATTR, xmlPath);
	    if (logger.isErrorEnabled()) {
		logger.error("SCUIAdditionalDataProviderHelper: Could not find file - " + xmlPath);
		logger.error("SCUIAdditionalDataProviderHelper: Throwing exception.");
	    }

	    throw ex;
	}
	    
	    Document doc = SCXmlUtil.createFromStream(inputStream);
	    if(doc == null) {
		SCUIException ex = new SCUIException("additional data providers file wrong format");
		ex.setAttribute(FILE_PATH_ATTR, xmlPath);
		if (logger.isErrorEnabled()) {
		    logger.error("SCUIAdditionalDataProviderHelper: Found file is not a valid xml file. File path - " + xmlPath);
		    logger.error("SCUIAdditionalDataProviderHelper: Throwing exception.");
		}
		    
		throw ex;
	    }

	// Only direct children of the root element named AdditionalDataProvider are read; any other
	// elements are ignored.
	ArrayList addnDataProvidersList = SCXmlUtil.getChildren(doc.getDocumentElement(),
		ADDITIONAL_DATA_PROVIDER_ELE_NAME);
	ListIterator it = addnDataProvidersList.listIterator();
	while (it.hasNext()) {
	    Element addnDataProviderEl = (Element) it.next();
	    processDataProviderElement(addnDataProviderEl, servletContext);
	}
    }

    /**
     * Entries without a class attribute are skipped entirely, so nothing is registered for them.
     */
    private static void processDataProviderElement(Element dataProviderEl, ServletContext servletContext) {
	SCUILoggerHelper.getLogger(SCUIAdditionalDataProviderHelper.class);
	String dataProviderClassName = dataProviderEl.getAttribute(ADDITIONAL_DATA_PROVIDER_CLASS);
	if (SCUIUtils.isVoid(dataProviderClassName)) {
	    return;
	}

	ISCUIAdditionalDataProvider dataProvider = null;
	// On a load or instantiation failure the stack trace is printed, dataProvider stays null, and
	// processing of this entry continues.
	try {
	    dataProvider = (ISCUIAdditionalDataProvider) (SCUIAdditionalDataProviderHelper.class.getClassLoader())
		    .loadClass(dataProviderClassName).newInstance();
	} catch (InstantiationException e) {
	    e.printStackTrace();
	} catch (IllegalAccessException e) {
	    e.printStackTrace();
	} catch (ClassNotFoundException e) {
	    e.printStackTrace();
	}

	// Without an InterestedIn child the provider is instantiated but never registered.
	Element childElement = SCXmlUtil.getChildElement(dataProviderEl, INTERESTED_IN_ELEMENT_NAME);
	if (childElement == null) {
	    return;
	}
	ArrayList<Element> elementProviders = SCXmlUtil.getChildren(childElement, ELEMENT);
	// An Element or Attribute entry without a priority gets the default 3.
	int priority = 3;
	if (elementProviders.size() > 0) {
	    String xpath;
	    for (Element element : elementProviders) {
		xpath = element.getAttribute(PATH);
		String priorityStr = element.getAttribute(PRIORITY);

		// A priority that is not a number makes Integer.parseInt throw NumberFormatException,
		// which leaves this method and loadAdditionalDataProvidersXML, so later entries are not
		// read.
		priority = SCUIUtils.isVoid(priorityStr) ? 3 : Integer.parseInt(priorityStr);
		// An Element entry with an empty path is not registered, though its priority has already
		// been parsed.
		if (!SCUIUtils.isVoid(xpath)) {
		    registerElDataProvider(xpath, dataProvider, priority, servletContext);
		}
	    }
	}

	ArrayList<Element> attrProviders = SCXmlUtil.getChildren(childElement, ATTRIBUTE);
	String xpath = "";
	String attributeName = "";
	if (attrProviders.size() > 0) {

	    String applicationID = SCUIUtils.getApplicationId(servletContext);
	    HashMap<String, ArrayList<String>> elementToAttributes = null;
	    for (Element element : attrProviders) {
		xpath = element.getAttribute(PATH);
		attributeName = element.getAttribute(NAME);
		String priorityStr = element.getAttribute(PRIORITY);

		priority = SCUIUtils.isVoid(priorityStr) ? 3 : Integer.parseInt(priorityStr);

		// The name is required but the path may be empty: path "/Order" with name "Status"
		// registers key "/Order/Status" and indexes "/Order" -> ["Status"], while an empty path
		// gives key "/Status" and index key "".
		if (!SCUIUtils.isVoid(attributeName)) {
		    registerAttrDataProvider(xpath + SEPARATOR + attributeName, dataProvider, priority, servletContext);

		    // This xpath to attribute list mapping is used in
		    // invokeAdditionalDataProviders() to find the attributes of an element that
		    // have data providers registered.
		    elementToAttributes = appSpecificXpathToAttrMap.get(applicationID);
		    if (elementToAttributes == null) {
			elementToAttributes = new HashMap<String, ArrayList<String>>();
			appSpecificXpathToAttrMap.put(applicationID, elementToAttributes);
		    }

		    ArrayList<String> attrList = elementToAttributes.get(xpath);
		    if (attrList == null) {
			attrList = new ArrayList<String>();
			elementToAttributes.put(xpath, attrList);

		    }
		    // The same attribute listed twice, even by different providers, is appended twice, so
		    // invokeAdditionalDataProviders calls the registry twice for it.
		    attrList.add(attributeName);
		}
	    }
	}

    }

    /**
     * xpath must equal the index key exactly (a HashMap lookup), so attribute providers run only
     * when the configured path matches the name path built in checkForDataProviders.
     */
    public static void invokeAdditionalDataProviders(String xpath, SCUIContext context, Element apiInputEle,
	    Element apiOutputEle, Element interestingElement) {

	String applicationId = SCUIUtils.getApplicationId(context);
	//this has been done for attribute specific data providers
	HashMap<String, ArrayList<String>> xpathToAttributes = appSpecificXpathToAttrMap.get(applicationId);
	if (xpathToAttributes != null) {
	    SCUIAdditionalDataProviderRegistry attrDataProviderManager = attributeDataProviderManagersMap
		    .get(applicationId);
	    // Returning here also skips the element providers below for this element.
	    if (SCUIUtils.isVoid(attrDataProviderManager)) {
		return;
	    }
	    ArrayList<String> attributeNames = xpathToAttributes.get(xpath);
	    String attrPath;
	    if (attributeNames != null && attributeNames.size() > 0) {
		for (String attribute : attributeNames) {
		    // Only attributes actually present on the element trigger their providers; an indexed
		    // attribute that is absent is skipped.
		    if (interestingElement.hasAttribute(attribute)) {
			attrPath = xpath + SEPARATOR + attribute;
			attrDataProviderManager.addAdditionalData(attrPath, context, apiInputEle, apiOutputEle,
				interestingElement);
		    }
		}
	    }
	}
	// Now we've taken care of attribute specific data providers. Now handle element specific data providers.
	SCUIAdditionalDataProviderRegistry eleDataProviderManager = elementDataProviderManagersMap.get(applicationId);
	if (SCUIUtils.isVoid(eleDataProviderManager)) {
	    return;
	}

	eleDataProviderManager.addAdditionalData(xpath, context, apiInputEle, apiOutputEle, interestingElement);
    }

    /**
     * Each AdditionalDataProvider entry is instantiated again on every call, and its provider runs
     * once per matching output node, with no priority ordering.
     */
    public static void invokeAdditionalDataProviders(SCUIContext context, Element additionalDataProvidersElement,
	    Element apiInputEle, Element apiOutputEle) {
	ArrayList<Element> addnDataProvidersList = SCXmlUtil.getChildren(additionalDataProvidersElement,
		ADDITIONAL_DATA_PROVIDER_ELE_NAME);
	ListIterator<Element> it = addnDataProvidersList.listIterator();
	while (it.hasNext()) {
	    Element addnDataProviderEl = it.next();
	    String dataProviderClassName = addnDataProviderEl.getAttribute(ADDITIONAL_DATA_PROVIDER_CLASS);
	    if (SCUIUtils.isVoid(dataProviderClassName)) {
		// An entry without a class is skipped, as below are one without an InterestedIn or whose
		// class fails to load, and a child without a path or a match; the later ones still run.
		continue;
	    }

	    Element interestedInElem = SCXmlUtil.getChildElement(addnDataProviderEl,
		    INTERESTED_IN_ELEMENT_NAME);

	    // Without an InterestedIn child there are no paths to resolve, so the entry is skipped
	    // before its class is loaded.
	    if (SCUIUtils.isVoid(interestedInElem)) {
		continue;
	    }

	    ISCUIAdditionalDataProvider dataProvider = null;
	    try {
		dataProvider = (ISCUIAdditionalDataProvider) (SCUIAdditionalDataProviderHelper.class.getClassLoader())
			.loadClass(dataProviderClassName).newInstance();
	    } catch (InstantiationException e) {
		e.printStackTrace();
	    } catch (IllegalAccessException e) {
		e.printStackTrace();
	    } catch (ClassNotFoundException e) {
		e.printStackTrace();
	    }
	    if (dataProvider == null) {
		continue;
	    }

	    // Every child of InterestedIn is treated alike, whether Element or Attribute, and only its
	    // path is read; name and priority are ignored here.
	    Iterator<Element> itInterestedElem = SCXmlUtil.getChildren(interestedInElem);
	    while (itInterestedElem.hasNext()) {
		Element currentInterestedElem = itInterestedElem.next();
		String path = currentInterestedElem.getAttribute("path");
		// A path without a leading slash gets one: "Order/OrderLine" becomes "/Order/OrderLine",
		// and "/Order" stays as it is.
		if (!SCUIUtils.isVoid(path) && path.indexOf("/") != 0) {
		    path = "/" + path;
		} else if (SCUIUtils.isVoid(path)) {
		    continue;
		}
		NodeList array_interestingElement = SCXmlUtil.getXpathNodes(apiOutputEle, path);
		// A path matching no nodes moves on to the next InterestedIn child.
		if (SCUIUtils.isVoid(array_interestingElement)) {
		    continue;
		}
		Element interestingElement;
		for (int i = 0; i < array_interestingElement.getLength(); i++) {
		    interestingElement = (Element) array_interestingElement.item(i);

		    if (!SCUIUtils.isVoid(interestingElement)) {
			dataProvider.addAdditionalData(context, apiInputEle, apiOutputEle, interestingElement);
		    }
		}
	    }

	}

    }

    /**
     * Post-order walk: children are visited before their parent, so for
     * <Order><OrderLine/></Order> providers run for "/Order/OrderLine" first and "/Order" last;
     * each child path is the parent's path plus "/" plus its node name.
     */
    private static void checkForDataProviders(String xpath, SCUIContext context, Element apiInputEle,
	    Element apiOutputEle, Element interestingElement) {

	Iterator<Element> childrenList = SCXmlUtil.getChildren(interestingElement);

	while (childrenList.hasNext()) {
	    Element element = childrenList.next();
	    checkForDataProviders(xpath + SEPARATOR + element.getNodeName(), context, apiInputEle, apiOutputEle,
		    element);

	}

	invokeAdditionalDataProviders(xpath, context, apiInputEle, apiOutputEle, interestingElement);
    }

    /**
     * The walk starts with the output root itself as both the document and the element of
     * interest, with the path "/" plus the root's node name, for example "/Order".
     */
    public static void checkForDataProviders(SCUIContext context, Element apiInput, Element apiOutput) {
	checkForDataProviders(SEPARATOR + apiOutput.getNodeName(), context, apiInput, apiOutput, apiOutput);
    }
}
