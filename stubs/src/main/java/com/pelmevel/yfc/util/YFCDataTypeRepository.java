// Stand-in for the backend platform's YFCDataTypeRepository (outside code not served by any registry).
package com.pelmevel.yfc.util;

import com.obbenor.ui.web.framework.extensions.ISCUIDataType;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The data types of the platform data (DataType records of platform-data.xml), by name.
 */
public class YFCDataTypeRepository {

	private static final YFCDataTypeRepository INSTANCE = new YFCDataTypeRepository();

	private Map<String, DataType> dataTypes;

	public static YFCDataTypeRepository getInstance() {
		return INSTANCE;
	}

	public synchronized Map<String, DataType> getDataTypes() {
		if (dataTypes == null) {
			Map<String, DataType> map = new LinkedHashMap<String, DataType>();
			for (Map<String, String> rec : YFCPlatformData.getRecords("DataType")) {
				map.put(rec.get("Name"), new DataType(rec));
			}
			dataTypes = Collections.unmodifiableMap(map);
		}
		return dataTypes;
	}

	/**
	 * A data type: its base Type (VARCHAR, NUMBER, DECIMAL, DATE, TIMESTAMP...), Size, and for
	 * numbers DecimalDigits, NegativeAllowed, ZeroAllowed, MinValue and MaxValue.
	 */
	public static class DataType implements ISCUIDataType {

		private final Map<String, String> rec;

		DataType(Map<String, String> rec) {
			this.rec = rec;
		}

		private String get(String name, String defaultValue) {
			String value = rec.get(name);
			return YFCCommon.isVoid(value) ? defaultValue : value;
		}

		public String getName() {
			return get("Name", "");
		}

		public String getType() {
			return get("Type", "VARCHAR");
		}

		public int getLength() {
			return Integer.parseInt(get("Size", "0"));
		}

		public int getDecimalDigits() {
			return Integer.parseInt(get("DecimalDigits", "0"));
		}

		public boolean isNegativeAllowed() {
			return "Y".equals(get("NegativeAllowed", "Y"));
		}

		public boolean isZeroAllowed() {
			return "Y".equals(get("ZeroAllowed", "Y"));
		}

		public double getMinValue() {
			return Double.parseDouble(get("MinValue", String.valueOf(-Double.MAX_VALUE)));
		}

		public BigDecimal getMaxDecimalValue() {
			return new BigDecimal(get("MaxValue", String.valueOf(Double.MAX_VALUE)));
		}

		/**
		 * E.g. { 'name': 'Count', 'type': 'NUMBER', 'size': 9 }, with the numeric constraints
		 * (decimalDigits, negativeAllowed, zeroAllowed, minValue, maxValue) when validations are
		 * asked for.
		 */
		public String getJavaScriptObject(boolean includeValidations) {
			StringBuilder js = new StringBuilder("{ 'name': '").append(getName().replace("'", "\\'"))
					.append("', 'type': '").append(getType()).append("', 'size': ").append(getLength());
			if (includeValidations && rec.containsKey("DecimalDigits")) {
				js.append(", 'decimalDigits': ").append(getDecimalDigits())
						.append(", 'negativeAllowed': ").append(isNegativeAllowed())
						.append(", 'zeroAllowed': ").append(isZeroAllowed())
						.append(", 'minValue': ").append(get("MinValue", "null"))
						.append(", 'maxValue': ").append(get("MaxValue", "null"));
			}
			return js.append(" }").toString();
		}
	}
}
