// Stand-in for the backend platform's Plt_User_Ui_State (outside code not served by any registry).
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.Plt_User_Ui_StateDBHome;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.core.YCPEntityApi;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;

/**
 * One UI state row: the user's Definition of a component of a screen of an application. Rows are
 * made through newInstance, as the class registered for the UserUiState entity.
 */
public abstract class Plt_User_Ui_State {

	private static final String[] COLUMNS = { "ApplicationName", "ScreenName", "ComponentName", "Definition" };

	private String userId;
	private final String[] values = { "", "", "", "" };

	/**
	 * A new, unsaved row of the context's user.
	 */
	public static Plt_User_Ui_State newInstance(YFSContext ctx) {
		Plt_User_Ui_State state = YCPEntityApi.getInstance()
				.getEntityApi(Plt_User_Ui_StateDBHome.getInstance().getXMLName()).newRecord();
		state.userId = ctx.getUserId();
		return state;
	}

	public String getUserId() {
		return userId;
	}

	public String getApplicationName() {
		return values[0];
	}

	public String getScreenName() {
		return values[1];
	}

	public String getComponentName() {
		return values[2];
	}

	/**
	 * Takes the columns that the element carries; the others keep their values.
	 */
	public void readXML(YFCElement elem) {
		for (int i = 0; i < COLUMNS.length; i++) {
			if (elem.hasAttribute(COLUMNS[i])) {
				values[i] = elem.getAttribute(COLUMNS[i]);
			}
		}
	}

	/**
	 * Inserts the row, or replaces the stored row with the same key.
	 */
	public void updateRecursive() {
		Plt_User_Ui_StateDBHome.getInstance().save(this);
	}

	public void deleteRecursive() {
		Plt_User_Ui_StateDBHome.getInstance().delete(this);
	}

	/**
	 * The row as a UserUiState element of the document (not appended), cut down to the template
	 * when one is given.
	 */
	public YFCElement getXML(YFCDocument doc, YFCElement template) {
		YFCElement elem = YFCElement.getElementFor(doc.getDocument().createElement(
				Plt_User_Ui_StateDBHome.getInstance().getXMLName()));
		elem.setAttribute("Loginid", userId);
		for (int i = 0; i < COLUMNS.length; i++) {
			elem.setAttribute(COLUMNS[i], values[i]);
		}
		if (template != null) {
			YCPTemplateManager.getInstance().applyTemplate(elem, template);
		}
		return elem;
	}
}
