// Stand-in for the backend platform's Plt_User_Ui_StateDBHome (outside code not served by any registry).
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.Plt_User_Ui_State;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dom.YFCElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * The table of UI states, kept in memory: one row per user, ApplicationName, ScreenName and
 * ComponentName.
 */
public class Plt_User_Ui_StateDBHome {

	private static final Plt_User_Ui_StateDBHome INSTANCE = new Plt_User_Ui_StateDBHome();

	private final Map<String, Plt_User_Ui_State> rows = new ConcurrentSkipListMap<String, Plt_User_Ui_State>();

	public static Plt_User_Ui_StateDBHome getInstance() {
		return INSTANCE;
	}

	public String getXMLName() {
		return "UserUiState";
	}

	private static String key(String userId, String application, String screen, String component) {
		return String.join("\u0000", userId, application, screen, component);
	}

	/**
	 * The row of the context's user with the element's ApplicationName, ScreenName and
	 * ComponentName, or null.
	 */
	public Plt_User_Ui_State selectWithKey(YFSContext ctx, YFCElement elem) {
		return rows.get(key(ctx.getUserId(), elem.getAttribute("ApplicationName"), elem.getAttribute("ScreenName"),
				elem.getAttribute("ComponentName")));
	}

	/**
	 * The rows of the context's user that match every non-empty key attribute of the element, in
	 * key order.
	 */
	public List<Plt_User_Ui_State> listWithWhere(YFSContext ctx, YFCElement elem) {
		List<Plt_User_Ui_State> list = new ArrayList<Plt_User_Ui_State>();
		for (Plt_User_Ui_State row : rows.values()) {
			if (row.getUserId().equals(ctx.getUserId())
					&& matches(elem.getAttribute("ApplicationName"), row.getApplicationName())
					&& matches(elem.getAttribute("ScreenName"), row.getScreenName())
					&& matches(elem.getAttribute("ComponentName"), row.getComponentName())) {
				list.add(row);
			}
		}
		return list;
	}

	private static boolean matches(String wanted, String value) {
		return wanted.length() == 0 || wanted.equals(value);
	}

	public void save(Plt_User_Ui_State row) {
		rows.put(key(row.getUserId(), row.getApplicationName(), row.getScreenName(), row.getComponentName()), row);
	}

	public void delete(Plt_User_Ui_State row) {
		rows.remove(key(row.getUserId(), row.getApplicationName(), row.getScreenName(), row.getComponentName()));
	}
}
