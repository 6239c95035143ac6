/*
 * Chooses how each item attribute described in XML is shown in the UI, and expands numeric
 * allowed-value ranges into explicit values. createField picks CreateField and ModifyPopUP from
 * the attribute's ID prefix, reference, derivation, data type and allowed-value count. For INTEGER
 * and DECIMAL it calls appendCalculatedNumberAttributeValues, which goes through
 * computeAllowedValueList to getComputedAllowedValueList to expand tokens such as "8-18;
 * 90.00-92.00" by NumericStep. getCreateFieldsForNumberAttibutes batches one paged allowed-value
 * lookup per attribute into a single mashup call and matches the results back to the attributes by
 * position. MAX_CALCULATED_RECORDS (30) is the largest count that still gets an inline combo.
 */
package com.obbenor.ui.shared;

import com.obbenor.baseutil.SCXmlUtil;
import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.helpers.SCUIMashupHelper;
import com.obbenor.ui.web.framework.mashup.SCUIMashupMetaData;
import com.obbenor.ui.web.framework.mashup.SCUIMashupRegistry;
import com.obbenor.ui.web.framework.utils.SCUIUtils;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class SCUIAttributeUtils {

	/**
	 * Parse and range problems are only written here at debug level and are never thrown, so bad
	 * template data passes through quietly until a BigDecimal constructor rejects it.
	 */
	private static YFCLogCategory cat = YFCLogCategory
			.instance(SCUIAttributeUtils.class);

	/**
	 * Computed lists or record counts above 30 switch the UI away from an inline combo; paged
	 * lookups ask for 31 records so that overflow shows up.
	 */
	private static final int MAX_CALCULATED_RECORDS = 30;

	/**
	 * Adds a ComputedAttributeAllowedValueList child holding one ComputedAttributeAllowedValue per
	 * expanded number, but only for INTEGER or DECIMAL attributes whose expansion is non-void and
	 * has at most 30 entries; other cases leave attributeElem unchanged apart from what the
	 * expansion itself does to its allowed-value list.
	 */
	public static void appendCalculatedNumberAttributeValues(
			Element attributeElem) {

		String dataType = SCXmlUtil.getAttribute(attributeElem, "DataType");

		if (!dataType.equals("INTEGER") && !dataType.equals("DECIMAL")) {

			// do not process
			return;
		}

		List<BigDecimal> computedValues = computeAllowedValueList(attributeElem,
				dataType);
		if (SCUIUtils.isVoid(computedValues)) {
			return;
		}

		if (computedValues.size() > MAX_CALCULATED_RECORDS) {
			return;
		}

		Element computedValueList = SCXmlUtil.createChild(attributeElem,
				"ComputedAttributeAllowedValueList");

		Iterator<BigDecimal> iterator = computedValues.iterator();
		while (iterator.hasNext()) {

			BigDecimal value = iterator.next();

			Element computedValue = SCXmlUtil.createChild(computedValueList,
					"ComputedAttributeAllowedValue");
			// DECIMAL values keep their scale, so a computed 101.50 is written as "101.50".
			if (dataType.equals("DECIMAL")) {
				computedValue.setAttribute("Value", value.toString());

			} else if (dataType.equals("INTEGER")) {
				// INTEGER values drop the fraction through toBigInteger, so a stepped 9.00 is
				// written as "9".
				computedValue.setAttribute("Value", value.toBigInteger()
						.toString());
			}
		}
	}

	/**
	 * Walks each AttributeAllowedValue child and splits its Value on ';' into tokens, each a
	 * single number or a min-max range, then expands every token by NumericStep into
	 * computedValues. A void list gives an empty result, and passing 30 values gives null.
	 * Children flagged IsDefaultValue="Y" are rewritten in place as one AttributeAllowedValue per
	 * value, so this call changes the DOM it reads.
	 */
	public static List<BigDecimal> getComputedAllowedValueList(
			Element allowedValueList, String dataType) {

		List<BigDecimal> computedValues = new ArrayList<BigDecimal>();

		if (YFCCommon.isVoid(allowedValueList)) {
			return computedValues;
		}

		// Declared outside the loop, so a NumericStep given on one child stays in force for later
		// children that omit it; with none at all the step is 1.00.
		BigDecimal numericStep = new BigDecimal("1.00");
		Iterator<Element> iterator = SCXmlUtil.getChildren(allowedValueList);
		while (iterator.hasNext()) {
			Element allowedValue = iterator.next();

			String value = SCXmlUtil.getAttribute(allowedValue, "Value");
			String snumericStep = SCXmlUtil.getAttribute(allowedValue,
					"NumericStep");
			String isDefaultValue = SCXmlUtil.getAttribute(allowedValue,
					"IsDefaultValue");
			// Reset for each child, so a default child whose Value holds several tokens is removed
			// only once; a second removeChild on a node that is no longer a child raises a DOM
			// exception.
			boolean isdefValElemRemoved = false;
			if (!YFCCommon.isVoid(snumericStep)) {
				numericStep = new BigDecimal(snumericStep);
			} else {

				if (cat.isDebugEnabled())
					cat.debug("!!!Numeric Step Must be provided in the template!!!");
			}
			// values are separated by ';', ranges by '-', e.g. 83-88; 90.00-92.00; 8-18
			String[] sTokens = value.replaceAll(" ", "").split(";");

			for (int i = 0; i < sTokens.length; i++) {
				if (!YFCCommon.isVoid(sTokens[i])) {
					String[] sSubTokens = sTokens[i].split("-");
					// A range with extra dashes, such as "1-2-3", is only logged; the code goes on
					// with 1 as min and 2 as max.
					if (sTokens[i].contains("-")
							&& (sSubTokens.length != 2 || (sTokens[i]
									.indexOf("-") != sTokens[i]
									.lastIndexOf("-")))) {
						if (cat.isDebugEnabled())
							cat.debug("Range Not Defined Correctly" + value);
					}
					// validateToken only logs, so a non-numeric token still fails here with a
					// NumberFormatException from the BigDecimal constructor.
					validateToken(sSubTokens, dataType);

					String min = sSubTokens[0];
					// A single-value token such as "90" gives min and max of 90 and therefore
					// exactly one value.
					String max = (sSubTokens.length > 1 ? sSubTokens[1]
							: sSubTokens[0]);
					
					// A reversed range such as 10-5 is only logged; the stepping loops then add
					// nothing, since min already exceeds max.
					if((new BigDecimal(min)).compareTo(new BigDecimal(max)) == 1){
						if (cat.isDebugEnabled())
							cat.debug("Range Not Defined Correctly" + value);
					}
					
					if (dataType.equals("DECIMAL")) {
						// default values are replaced by one element per computed value
						if (isDefaultValue.equals("Y")) {

							if (!isdefValElemRemoved) {
								allowedValueList.removeChild(allowedValue);
								isdefValElemRemoved = true;
							}
							// Defaults are expanded into a separate list at the step's own scale:
							// step 0.5 over 1-2 gives 1.0, 1.5 and 2.0. The main list built below
							// uses a scale of at least 2 and gets 1.00, 1.50 and 2.00.
							List<BigDecimal> theDefaultValues = new ArrayList<BigDecimal>();
							getComputedIntegerValueList(min, max, numericStep,
									theDefaultValues);
							Iterator<BigDecimal> theIterator = theDefaultValues
									.iterator();
							while (theIterator.hasNext()) {
								BigDecimal theValue = theIterator.next();

								Element theDefaultValue = SCXmlUtil
										.createChild(allowedValueList,
												"AttributeAllowedValue");
								BigDecimal thePrecisionedDefVal = theValue
										.setScale(numericStep.scale());
								theDefaultValue.setAttribute("Value",
										thePrecisionedDefVal.toString());
								theDefaultValue.setAttribute("IsDefaultValue",
										isDefaultValue);
							}
						}
						getComputedDecimalValueList(min, max, numericStep,
								computedValues);

					} else if (dataType.equals("INTEGER")) {
						// default values are replaced by one element per computed value
						if (isDefaultValue.equals("Y")) {

							if (!isdefValElemRemoved) {
								allowedValueList.removeChild(allowedValue);
								isdefValElemRemoved = true;
							}
							List<BigDecimal> theDefaultValues = new ArrayList<BigDecimal>();
							getComputedIntegerValueList(min, max, numericStep,
									theDefaultValues);
							Iterator<BigDecimal> theIterator = theDefaultValues
									.iterator();
							while (theIterator.hasNext()) {
								BigDecimal theValue = theIterator.next();
								Element theDefaultValue = SCXmlUtil
										.createChild(allowedValueList,
												"AttributeAllowedValue");
								theDefaultValue.setAttribute("Value",
										theValue.toBigInteger().toString());
								theDefaultValue.setAttribute("IsDefaultValue",
										isDefaultValue);
							}
						}
						getComputedIntegerValueList(min, max, numericStep,
								computedValues);
					}

					// Once the list passes 30 entries the partial list is discarded and null is
					// returned. Default elements already rewritten in the DOM stay as they are.
					if (computedValues.size() > MAX_CALCULATED_RECORDS) {

						return null;

					}
				}
			}

		}

		return computedValues;

	}

	/**
	 * Checks each end of a token only to log a parse failure; it never rejects a token or changes
	 * what the caller does next.
	 */
	private static void validateToken(String[] values, String dataType) {

		for (String value : values) {
			if ("DECIMAL".equals(dataType)) {
				try {
					Double.parseDouble(value);
				} catch (NumberFormatException ex) {
					if (cat.isDebugEnabled())
						cat.debug("Error parsing decimal" + value);
				}
			} else if ("INTEGER".equals(dataType)) {
				try {
					Long.parseLong(value);
				} catch (NumberFormatException ex) {
					if (cat.isDebugEnabled())
						cat.debug("Error parsing integer" + value);
				}
			}
		}

	}

	/**
	 * Expands one range into computedValues at a scale of max(step scale, 2). For example, 8-10
	 * with step 1 gets scale 2 and adds 8.00, 9.00 and 10.00.
	 */
	private static List<BigDecimal> getComputedDecimalValueList(String min,
			String max, BigDecimal numericStep,
			List<BigDecimal> computedValues) {

		BigDecimal dMin = new BigDecimal(min);
		BigDecimal dMax = new BigDecimal(max);
		int thePrecision = 0;
		/*
		 * Set precision as per the number of digits after the decimal point in
		 * number step, with a minimum precision of 2.
		 * 
		 * For example, 101-102 with a numeric step of 0.5 gives 101.00 101.50
		 * 102.00
		 */
		thePrecision = numericStep.scale();
		if (thePrecision < 2) {
			thePrecision = 2;
		}

		dMin = dMin.setScale(thePrecision);

		// BigDecimal.compareTo returns -1, 0 or 1, so the loop runs while dMin is at most dMax,
		// and max itself is included when the step lands on it exactly.
		while (dMin.compareTo(dMax) != 1) {

			// contains and remove use BigDecimal.equals, which also compares scale, so 2.00 and
			// 2.000 count as different; an exact duplicate is moved to the end rather than added
			// twice.
			if (!computedValues.contains(dMin)) {
				computedValues.add(dMin);
			} else {
				// re-add the value so that it carries the current precision
				computedValues.remove(dMin);
				computedValues.add(dMin);

			}
			dMin = dMin.add(numericStep);
			// The size check comes after the add, so the list can hold 31 entries; the caller
			// treats that as overflow.
			if (computedValues.size() > MAX_CALCULATED_RECORDS)
				break;
		}

		return computedValues;
	}

	/**
	 * Like the decimal expansion but keeps the step's own scale and skips duplicates without
	 * reordering. With the default step 1.00, 3-5 adds 3.00, 4.00 and 5.00, which the caller
	 * prints as 3, 4 and 5.
	 */
	private static List<BigDecimal> getComputedIntegerValueList(String min,
			String max, BigDecimal numericStep,
			List<BigDecimal> computedValues) {

		BigDecimal dMin = new BigDecimal(min);
		BigDecimal dMax = new BigDecimal(max);
		dMin = dMin.setScale(numericStep.scale());

		while (dMin.compareTo(dMax) != 1) {
			if (!computedValues.contains(dMin)) {
				computedValues.add(dMin);
			}

			dMin = dMin.add(numericStep);
			if (computedValues.size() > MAX_CALCULATED_RECORDS)
				break;
		}

		return computedValues;
	}

	/**
	 * Only when an Attribute child exists, creates ItemAssignedValueList and copies the attributes
	 * of each AssignedValueList child into a new ItemAssignedValue. The list element is created
	 * even when there are no assigned values.
	 */
	public static void createBinding(Element itemAttributeElem) {
		Element attributeElem = SCXmlUtil.getChildElement(itemAttributeElem,
				"Attribute");
		if (!YFCCommon.isVoid(attributeElem)) {
			Element itemAssignedValueListElem = SCXmlUtil.createChild(
					itemAttributeElem, "ItemAssignedValueList");
			Element assignedValueListElem = SCXmlUtil.getChildElement(
					itemAttributeElem, "AssignedValueList");
			Iterator assignedValueIterator = SCXmlUtil
					.getChildren(assignedValueListElem);

			if (assignedValueIterator.hasNext()) {
				while (assignedValueIterator.hasNext()) {
					Element assignedValueElem = (Element) assignedValueIterator
							.next();
					Element itemAssignedValueElem = SCXmlUtil.createChild(
							itemAssignedValueListElem, "ItemAssignedValue");
					SCXmlUtil.setAttributes(assignedValueElem,
							itemAssignedValueElem);
				}
			}
		}
	}

	/**
	 * Sets CreateField and ModifyPopUP on attributeElem, testing in order: the "Price_" ID prefix,
	 * an AttributeReference with ReferenceName, DerivedFromAttributeKey, and then the data type.
	 * ModifyPopUP is only filled for Grid fields. A purpose other than ASSIGNMENT or SEARCH leaves
	 * CreateField empty in the first three cases.
	 */
	public static void createField(Element attributeElem, String purpose) {
		if (!YFCCommon.isVoid(attributeElem)) {
			String sDataType = attributeElem.getAttribute("DataType");
			String sModifyPopUP = "";
			String sCreateField = "";

			/*
			 * Price, reference and derived attributes are handled before the
			 * data type specific fields.
			 */
			Element eAttributeReference = SCXmlUtil.getChildElement(
					attributeElem, "AttributeReference");

			if (attributeElem.getAttribute("AttributeID").startsWith("Price_")) {
				if (purpose.equals("ASSIGNMENT")) {
					sCreateField = "ComputedLabel";
				} else if (purpose.equals("SEARCH")) {
					sCreateField = "TextBox";
				}

			}
			else if (eAttributeReference != null
					&& SCXmlUtil.hasAttribute(eAttributeReference,
							"ReferenceName")) {
				if (purpose.equals("ASSIGNMENT")) {
					sCreateField = "ReferenceLabel";
				} else if (purpose.equals("SEARCH")) {
					sCreateField = "TextBox";
				}
			}
			else if (SCXmlUtil.hasAttribute(attributeElem,
					"DerivedFromAttributeKey")) {
				if (purpose.equals("ASSIGNMENT")) {
					sCreateField = "DerivedLabel";
				} else if (purpose.equals("SEARCH")) {
					sCreateField = "Combo";
				}
			} else if (sDataType.equals("BOOLEAN")) {
				sCreateField = "CheckBox";
			} else if (sDataType.equals("TEXT")) {
				if (SCXmlUtil.getBooleanAttribute(attributeElem,
						"AllowMultipleValues")) { // Multiple values case
					// grid
					sCreateField = "Grid";
					if (SCXmlUtil.getBooleanAttribute(attributeElem,
							"IsAllowedValueDefined")) {
						// Allowed value list defined case, Combo
						Element attributeAllowedValueList = SCXmlUtil
								.getChildElement(attributeElem,
										"AttributeAllowedValueList");
						int noOfValues = 0;
						if (!YFCCommon.isVoid(attributeAllowedValueList
								.getAttribute("TotalNumberOfRecords"))) {
							// A missing TotalNumberOfRecords counts as 0 and gives a combo; 30
							// gives COMBO, while 31 gives TRIGGER.
							noOfValues = Integer.parseInt(attributeAllowedValueList
									.getAttribute("TotalNumberOfRecords"));
						}

						// inline the grid combo if and only if
						// no of values are less than 31
						if (noOfValues <= MAX_CALCULATED_RECORDS) {
							sModifyPopUP = "COMBO";
						} else {
							sModifyPopUP = "TRIGGER";
						}

					} else {
						// else Text Box inline
						sModifyPopUP = "TEXT";

					}
				} else if (SCXmlUtil.getBooleanAttribute(attributeElem,
						"AllowMultipleValues") == false
						&& SCXmlUtil.getBooleanAttribute(attributeElem,
								"IsAllowedValueDefined") == true) { // Single
																	// value,

					Element attributeAllowedValueList = SCXmlUtil
							.getChildElement(attributeElem,
									"AttributeAllowedValueList");
					int noOfValues = 0;
					if (!YFCCommon.isVoid(attributeAllowedValueList
							.getAttribute("TotalNumberOfRecords"))) {
						// Same threshold for a single value: 30 or fewer records gives Combo, and
						// more gives Trigger.
						noOfValues = Integer.parseInt(attributeAllowedValueList
								.getAttribute("TotalNumberOfRecords"));
					}

					// Less than 31 then inline
					// else trigger
					if (noOfValues <= MAX_CALCULATED_RECORDS) {
						sCreateField = "Combo";
					} else {
						sCreateField = "Trigger";
					}
				} else if (SCXmlUtil.getBooleanAttribute(attributeElem,
						"AllowMultipleValues") == false
						&& SCXmlUtil.getBooleanAttribute(attributeElem,
								"IsAllowedValueDefined") == false) {
					// Allowed value list is not defined
					if (SCXmlUtil.getDoubleAttribute(attributeElem,
							"AllowedValueLength") <= 30.0) {
						sCreateField = "TextBox";
					} else {
						sCreateField = "TextArea";
					}
				}

			} else if (sDataType.equals("INTEGER")
					|| sDataType.equals("DECIMAL")) {
				boolean shownAsText = true;
				/*
				 * If allowed values are defined, compute the values of the
				 * ranges. When computed values are appended, a combo is shown,
				 * otherwise a textbox.
				 */
				if (SCXmlUtil.getBooleanAttribute(attributeElem,
						"IsAllowedValueDefined") == true) {
					// Appends the computed values into attributeElem as a side effect; the check
					// below then decides between combo and text by whether any
					// ComputedAttributeAllowedValue descendant exists.
					appendCalculatedNumberAttributeValues(attributeElem);

					if (attributeElem.getElementsByTagName(
							"ComputedAttributeAllowedValue").getLength() > 0)
						shownAsText = false;

				}

				if (SCXmlUtil.getBooleanAttribute(attributeElem,
						"AllowMultipleValues")) { // Multiple
					// values case
					sCreateField = "Grid";
					// shownAsText is false only if computed values were appended.
					if (shownAsText) {
						sModifyPopUP = "TEXT";

					} else {
						sModifyPopUP = "COMBO";
					}
				} else { // Single values case

					if (shownAsText) {
						sCreateField = "TextBox";
					} else {
						sCreateField = "Combo";
					}
				}

			}
			attributeElem.setAttribute("CreateField", sCreateField);
			attributeElem.setAttribute("ModifyPopUP", sModifyPopUP);
		}

	}

	/**
	 * Returns the value of the first assigned value only, read from Value for TEXT or BOOLEAN,
	 * IntegerValue for INTEGER, DoubleValue for DECIMAL, or Value when DataType is void. It
	 * returns an empty string when there is no assigned value or the type is not one of these.
	 */
	public static String getAttributeValue(Element itemAttributeElem) {

		Element attributeElem = SCXmlUtil.getChildElement(itemAttributeElem,
				"Attribute");
		String sDataType = SCXmlUtil.getAttribute(attributeElem, "DataType");
		String sValue = "";
		Element assignedValueListElem = SCXmlUtil.getChildElement(
				itemAttributeElem, "AssignedValueList");
		Iterator<Element> assignedValueIterator = SCXmlUtil
				.getChildren(assignedValueListElem);

		if (assignedValueIterator.hasNext()) {
			while (assignedValueIterator.hasNext()) {
				Element assignedValueElem = assignedValueIterator.next();

				if (!SCUIUtils.isVoid(sDataType)) {

					if (sDataType.equals("TEXT")
							|| sDataType.equals("BOOLEAN")) {

						sValue = SCXmlUtil.getAttribute(assignedValueElem,
								"Value");
					} else if (sDataType.equals("INTEGER")) {

						sValue = SCXmlUtil.getAttribute(assignedValueElem,
								"IntegerValue");
					} else if (sDataType.equals("DECIMAL")) {

						sValue = SCXmlUtil.getAttribute(assignedValueElem,
								"DoubleValue");
					}

				} else {
					sValue = SCXmlUtil.getAttribute(assignedValueElem, "Value");
				}

				// return empty string if value is void
				if (SCUIUtils.isVoid(sValue)) {
					sValue = "";
				}

				return sValue;
			}
		}

		return sValue;
	}

	/**
	 * Builds one MultiApi request with a paged getPage call per attribute, in list order, using
	 * the AttributeAllowedValueList template from the allowedValuesMashup definition. It then
	 * pairs the i-th output with the i-th attribute, so the outputs must come back in request
	 * order. The map is keyed by AttributeKey, so a repeated key keeps the later attribute.
	 */
	public static Map<String, Element> getCreateFieldsForNumberAttibutes(
			SCUIContext uiContext, List<Element> attributes) {

		Map<String, Element> createFieldsMap = new HashMap<String, Element>();

		Element eMultiAPI = SCXmlUtil.createDocument("MultiApi")
				.getDocumentElement();
		SCUIMashupRegistry mashupRegistry = SCUIMashupHelper
				.getMashupRegistry(uiContext);
		SCUIMashupMetaData mashupMetaData = mashupRegistry
				.getMashupMetaData("allowedValuesMashup");
		Element eMashup = mashupMetaData.getMashupElement();
		Element eTemplate = SCXmlUtil.getXpathElement(eMashup,
				"/mashup/API/Template/AttributeAllowedValueList");

		for (Element eAttribute : attributes) {
			String attributeKey = eAttribute.getAttribute("AttributeKey");

			Element eApi = SCXmlUtil.createChild(eMultiAPI, "API");
			eApi.setAttribute("Name", "getPage");

			Element eInput = SCXmlUtil.createChild(eApi, "Input");
			updatePageAPIInputForGetAttributeAllowedValueList(attributeKey,
					eInput, eTemplate);

		}
		/*
		 * Only a page of values is fetched: if there are more values than the
		 * threshold a trigger is used, if there are none the value is free
		 * text.
		 */
		Element eMultiApiOutput = (Element) SCUIMashupHelper.invokeMashup(
				"attributes_getAllowedValuesForNumberAttributes", eMultiAPI,
				uiContext);
		Iterator<Element> eApiList = SCXmlUtil.getChildren(eMultiApiOutput);

		int i = 0;
		while (eApiList.hasNext()) {
			Element eApi = eApiList.next();
			Element eOutput = SCXmlUtil.getChildElement(eApi, "Output");
			Element ePage = SCXmlUtil.getChildElement(eOutput, "Page");

			Element eAttribute = attributes.get(i);
			updateCreateFiedsMap(createFieldsMap, eAttribute, ePage);
			i++;
		}

		return createFieldsMap;
	}

	/**
	 * An attribute gets a text box when its page is not the last one, meaning more than 31
	 * records, or when expanding that page's Output gives a void or empty list. Otherwise it gets
	 * a combo, inline in a Grid when the attribute allows multiple values.
	 */
	private static void updateCreateFiedsMap(
			Map<String, Element> createFieldsMap, Element eAttribute,
			Element ePage) {
		String sDataType = eAttribute.getAttribute("DataType");
		String sAttributeKey = eAttribute.getAttribute("AttributeKey");

		boolean showTextBox = false;
		if (SCXmlUtil.getBooleanAttribute(ePage, "IsLastPage")) {
			/*
			 * if the page is last page, compute the values from it.
			 */
			Element eOutput = SCXmlUtil.getChildElement(ePage, "Output");

			List<BigDecimal> computedValues = computeAllowedValueList(eOutput,
					sDataType);
			if (SCUIUtils.isVoid(computedValues) || computedValues.size() == 0) {
				showTextBox = true;
			}

		} else
			showTextBox = true;

		if (SCXmlUtil.getBooleanAttribute(eAttribute, "AllowMultipleValues")) { // Multiple
			// values
			// case
			// grid
			eAttribute.setAttribute("CreateField", "Grid");
			if (showTextBox) {
				eAttribute.setAttribute("ModifyPopUP", "TEXT");
			} else {
				eAttribute.setAttribute("ModifyPopUP", "COMBO");
			}
		} else {

			eAttribute.setAttribute("ModifyPopUP", "");
			if (showTextBox) {
				eAttribute.setAttribute("CreateField", "TextBox");
			} else
				eAttribute.setAttribute("CreateField", "Combo");
		}

		createFieldsMap.put(sAttributeKey, eAttribute);

	}

	/**
	 * Wraps a getAttributeAllowedValueList call for one AttributeKey in a NEXTPAGE page of 31
	 * records, one more than the combo threshold, and imports the mashup's template under its own
	 * Template element.
	 */
	private static void updatePageAPIInputForGetAttributeAllowedValueList(
			String attributeKey, Element apiInput, Element apiTemplate) {

		Element ePage = SCXmlUtil.createChild(apiInput, "Page");
		ePage.setAttribute("PageSize",
				String.valueOf(MAX_CALCULATED_RECORDS + 1));
		ePage.setAttribute("PaginationStrategy", "NEXTPAGE");

		Element eApi = SCXmlUtil.createChild(ePage, "API");
		eApi.setAttribute("Name", "getAttributeAllowedValueList");

		Element eInput = SCXmlUtil.createChild(eApi, "Input");

		Element eAttributeAllowedValue = SCXmlUtil.createChild(eInput,
				"AttributeAllowedValue");

		eAttributeAllowedValue.setAttribute("AttributeKey", attributeKey);

		Element eTemplate = SCXmlUtil.createChild(eApi, "Template");
		SCXmlUtil.importElement(eTemplate, SCXmlUtil.getCopy(apiTemplate));

	}

	/**
	 * Finds the AttributeAllowedValueList child and expands it. This may rewrite default-value
	 * children in place and returns null when more than 30 values come out.
	 */
	public static List<BigDecimal> computeAllowedValueList(Element attributeElem,
			String dataType) {
		Element allowedValueList = SCXmlUtil.getChildElement(attributeElem,
				"AttributeAllowedValueList");

		return SCUIAttributeUtils
				.getComputedAllowedValueList(allowedValueList, dataType);
	}

}
