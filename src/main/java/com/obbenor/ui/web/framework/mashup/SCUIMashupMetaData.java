/*
 * Holds the settings of one mashup: its IDs, type, description, class name, resource IDs, the
 * transactional, extensible and extension flags, pagination and page-size settings, and two XML
 * elements. The element setters store the reference they are given. The element getters return
 * SCXmlUtil.getCopy of the stored element, and all four of these methods synchronize on the
 * instance. The pagination and page-size setters also raise a flag, so callers can tell a value
 * set explicitly from a field that still holds its default.
 */
package com.obbenor.ui.web.framework.mashup;

import com.obbenor.baseutil.SCXmlUtil;

import java.util.ArrayList;

import org.w3c.dom.Element;

public class SCUIMashupMetaData {

	/**
	 * Starts as an empty list, so the getter returns null only after a null is passed to the
	 * setter.
	 */
	private ArrayList<String> alternateResourceIds = new ArrayList<String>();

	private String mashupId;

	private String mashupType;

	private String mashupDescription;

	private String mashupClassName;

	private String resourceId;

	private boolean isTransactional;

	private boolean isExtensible;

	private Element mashupElement;

	private Element additionalDataProvidersElement;

	private boolean isExtensionApplied;
	
	//Flag to indicate if the pagination mashup property of a mashup has been set
	private boolean isPaginationMashupPropertySet = false;
	
	private boolean isPaginationMashup;
	
	//Flag to indicate if the data provider is skipped for this mashup
	private boolean skipDataProvider = false;
	
	private String pageSizeType;
	
	private boolean pageSizeTypeSet;

	/**
	 * Returns the stored list itself, so anything the caller adds or removes changes this
	 * metadata.
	 */
	public ArrayList<String> getAlernateResourceIds() {
		return alternateResourceIds;
	}

	/**
	 * Keeps the caller's list by reference rather than copying its entries.
	 */
	public void setAlernateResourceIds(ArrayList<String> alternateResourceIds) {
		this.alternateResourceIds = alternateResourceIds;
	}

	public String getMashupId() {
		return mashupId;
	}

	public void setMashupId(String mashupId) {
		this.mashupId = mashupId;
	}

	public String getMashupDescription() {
		return mashupDescription;
	}

	public void setMashupDescription(String mashupDescription) {
		this.mashupDescription = mashupDescription;
	}

	public String getMashupClassName() {
		return mashupClassName;
	}

	public void setMashupClassName(String mashupClassName) {
		this.mashupClassName = mashupClassName;
	}

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public boolean isTransactional() {
		return isTransactional;
	}

	public void setTransactional(boolean isTransactional) {
		this.isTransactional = isTransactional;
	}

	public boolean isExtensible() {
		return isExtensible;
	}

	public void setExtensible(boolean isExtensible) {
		this.isExtensible = isExtensible;
	}

	/**
	 * Shares the instance monitor with setMashupElement, so a copy is never taken while the field
	 * is being replaced.
	 */
	public synchronized Element getMashupElement() {
		return SCXmlUtil.getCopy(mashupElement);
	}

	public synchronized Element getAdditionalDataProvidersElement() {
		return SCXmlUtil.getCopy(additionalDataProvidersElement);
	}

	public synchronized void setMashupElement(Element mashupElement) {
		this.mashupElement = mashupElement;
	}

	public synchronized void setAdditionalDataProvidersElement(Element additionalDataProvidersElement) {
		this.additionalDataProvidersElement = additionalDataProvidersElement;
	}

	public boolean isExtensionApplied() {
		return isExtensionApplied;
	}

	public void setExtensionApplied(boolean isExtensionApplied) {
		this.isExtensionApplied = isExtensionApplied;
	}

	public String getMashupType() {
		return mashupType;
	}

	public void setMashupType(String mashupType) {
		this.mashupType = mashupType;
	}

	/**
	 * Any call raises the property-set flag, including setIsPaginationMashup(false), and the flag
	 * is never cleared.
	 */
	public void setIsPaginationMashup(boolean isPaginationMashup) {
		this.isPaginationMashup = isPaginationMashup;
		this.isPaginationMashupPropertySet = true;
	}
	
	public boolean isPaginationMashup() {
		return isPaginationMashup;
	}
	
	/**
	 * Stays false until setIsPaginationMashup has been called. Until then, isPaginationMashup's
	 * false is only the field default.
	 */
	public boolean isPaginationMashupPropertySet() {
		return isPaginationMashupPropertySet;
	}
	
	public boolean getSkipDataProvider() {
		return skipDataProvider;
	}
	
	public void setSkipDataProvider(boolean skipDataProvider) {
		this.skipDataProvider = skipDataProvider;
	}
	
	public String getPageSizeType() {
		return pageSizeType;
	}

	/**
	 * Marks the type as set even when null is passed, so isPageSizeTypeSet can be true while
	 * getPageSizeType returns null.
	 */
	public void setPageSizeType(String pageSizeType) {
		this.pageSizeTypeSet = true;
		this.pageSizeType = pageSizeType;
	}

	public boolean isPageSizeTypeSet() {
		return pageSizeTypeSet;
	}
}
