/*
 * Registers the user UI state entity with the entity API layer when the module initializes.
 * initialize builds a map from entity name to entity API implementation, fills it through
 * populateEntityMap and then passes the whole map to YCPEntityApi.addEntityApis.
 */
package com.obbenor.ui.web.platform;

import com.pelmevel.shared.dbclasses.Plt_User_Ui_StateDBHome;
import com.pelmevel.uifwkimpl.customdb.Plt_User_Ui_StateImpl;
import com.pelmevel.ycp.core.YCPEntityApi;
import com.pelmevel.yfc.entityapi.YFCEntityApiImpl;
import com.pelmevel.yfc.mdm.YFCModuleInitializer;

import java.util.HashMap;
import java.util.Map;

public class SCUIEntityInitializer implements YFCModuleInitializer {

	public SCUIEntityInitializer() {
		//do nothing
	}
	
	
	public void initialize() {
		

		Map<String, YFCEntityApiImpl> oMap = new HashMap<String, YFCEntityApiImpl> ();			
		populateEntityMap(oMap);			
		YCPEntityApi.addEntityApis(oMap);
	
	} 



	private void populateEntityMap(Map<String, YFCEntityApiImpl> map) {
	
		try {
			map.put("UserUiState", new YFCEntityApiImpl(Plt_User_Ui_StateDBHome
					.getInstance(), Plt_User_Ui_StateImpl.class));
		} catch (NoSuchMethodException e) {
			// If the entity API cannot be built, the error is only printed, and initialize still
			// registers the map without the entry.
			e.printStackTrace();
		}
			
	}

}
