// Stand-in for the backend platform's YCPEntityApi (outside code not served by any registry).
package com.pelmevel.ycp.core;

import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.entityapi.YFCEntityApiImpl;
import com.pelmevel.yfc.mdm.YFCModuleInitializer;
import com.pelmevel.yfc.util.YFCConfigurator;
import com.pelmevel.yfc.util.YFCException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registry of entity APIs by entity name. The platform starts with the first getInstance
 * call, which runs the module initializers that register the entities.
 */
public class YCPEntityApi {

	private static final Map<String, YFCEntityApiImpl> ENTITY_APIS = new ConcurrentHashMap<String, YFCEntityApiImpl>();
	private static YCPEntityApi instance;

	public static void addEntityApis(Map<String, YFCEntityApiImpl> entityApis) {
		ENTITY_APIS.putAll(entityApis);
	}

	public static synchronized YCPEntityApi getInstance() {
		if (instance == null) {
			instance = new YCPEntityApi();
			initializeModules();
		}
		return instance;
	}

	private static void initializeModules() {
		String names = YFCConfigurator.getInstance().getProperty("yfs.module.initializers", "");
		for (String name : names.split(",")) {
			if (name.trim().length() == 0) {
				continue;
			}
			try {
				((YFCModuleInitializer) Class.forName(name.trim()).getDeclaredConstructor().newInstance()).initialize();
			} catch (ReflectiveOperationException e) {
				YFCException ex = new YFCException("Module initializer could not be run: " + name.trim());
				ex.initCause(e);
				throw ex;
			}
		}
	}

	public YFCEntityApiImpl getEntityApi(String entityName) {
		YFCEntityApiImpl api = ENTITY_APIS.get(entityName);
		if (api == null) {
			YFCException ex = new YFCException("Entity not registered");
			ex.setAttribute("EntityName", entityName);
			throw ex;
		}
		return api;
	}

	/**
	 * Runs an entity API named list&lt;Entity&gt;, e.g. listUserUiState, for the context's user.
	 * Without a template argument, the template set in the context for the API name is used.
	 */
	public YFCDocument invoke(YFSContext ctx, String apiName, YFCDocument input, YFCElement template) {
		if (template == null && ctx.getTemplate(apiName) != null) {
			template = ctx.getTemplate(apiName).getDocumentElement();
		}
		return getEntityApi(apiName.substring("list".length())).list(ctx, input.getDocumentElement(), template);
	}
}
