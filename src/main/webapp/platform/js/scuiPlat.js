/*
 * Client side of the platform: keeps what the platform dependencies tag and the data type script
 * hand over when a page loads.
 */
var sc = sc || {};
sc.plat = sc.plat || {};
sc.plat.info = sc.plat.info || {};

(function() {
	function settings(names) {
		var store = {values: {}};
		for (var i = 0; i < names.length; i++) {
			(function(name) {
				store["set" + name] = function(value) {
					store.values[name] = value;
				};
			})(names[i]);
		}
		return store;
	}

	sc.plat.info.Application = settings(["ApplicationContext", "ApplicationId", "DevMode", "AutomationMode",
		"Cookies", "RequestLogEnabledInCtx", "RequestLogEnabled"]);

	sc.plat.Userprefs = settings(["UserName", "UserId", "Theme", "LocaleCode", "Timezone", "Country", "Language",
		"Variant", "VolumeUOM", "WeightUOM", "DimensionUOM", "Currency"]);
	sc.plat.Userprefs.properties = {};
	sc.plat.Userprefs.setProperty = function(name, value) {
		sc.plat.Userprefs.properties[name] = value;
	};

	sc.plat.DataTypeManager = {
		dataTypes: {},
		loadDataTypes: function(dataTypes) {
			for (var name in dataTypes) {
				sc.plat.DataTypeManager.dataTypes[name] = dataTypes[name];
			}
		}
	};
})();
