/*
 * Concrete record class registered for the UserUiState entity API.
 */
package com.pelmevel.uifwkimpl.customdb;

import com.pelmevel.shared.dbi.Plt_User_Ui_State;

public class Plt_User_Ui_StateImpl extends Plt_User_Ui_State {
}
