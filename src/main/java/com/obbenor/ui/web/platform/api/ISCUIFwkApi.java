/*
 * Combines the list and manage operations for UI state into one API type.
 */
package com.obbenor.ui.web.platform.api;

import com.obbenor.ui.web.platform.api.state.getUserUiStateList;
import com.obbenor.ui.web.platform.api.state.manageUserUiState;

public interface ISCUIFwkApi extends getUserUiStateList, manageUserUiState {
}
