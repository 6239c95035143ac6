// Stand-in for the backend platform's YFCEntityApiImpl (outside code not served by any registry).
package com.pelmevel.yfc.entityapi;

import com.pelmevel.shared.dbclasses.Plt_User_Ui_StateDBHome;
import com.pelmevel.shared.dbi.Plt_User_Ui_State;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCException;

import java.lang.reflect.Constructor;
import java.util.List;

/**
 * The entity API of one table: its home and the class its rows are made of.
 */
public class YFCEntityApiImpl {

	private final Plt_User_Ui_StateDBHome home;
	private final Constructor<? extends Plt_User_Ui_State> constructor;

	/**
	 * @throws NoSuchMethodException when the row class has no public no-argument constructor
	 */
	public YFCEntityApiImpl(Plt_User_Ui_StateDBHome home, Class<? extends Plt_User_Ui_State> rowClass)
			throws NoSuchMethodException {
		this.home = home;
		this.constructor = rowClass.getConstructor();
	}

	public Plt_User_Ui_State newRecord() {
		try {
			return constructor.newInstance();
		} catch (ReflectiveOperationException e) {
			YFCException ex = new YFCException("Entity row could not be created: " + e);
			ex.initCause(e);
			throw ex;
		}
	}

	/**
	 * The list of the user's rows matching the input, e.g. &lt;UserUiStateList&gt;&lt;UserUiState
	 * .../&gt;&lt;/UserUiStateList&gt;, or null when none matches. A list template cuts each row
	 * down to its row element.
	 */
	public YFCDocument list(YFSContext ctx, YFCElement input, YFCElement template) {
		List<Plt_User_Ui_State> rows = home.listWithWhere(ctx, input);
		if (rows.isEmpty()) {
			return null;
		}
		YFCDocument out = YFCDocument.createDocument(home.getXMLName() + "List");
		YFCElement rowTemplate = template == null ? null : template.getChildElement(home.getXMLName());
		for (Plt_User_Ui_State row : rows) {
			out.getDocumentElement().getDOMNode().appendChild(row.getXML(out, rowTemplate).getDOMNode());
		}
		return out;
	}
}
