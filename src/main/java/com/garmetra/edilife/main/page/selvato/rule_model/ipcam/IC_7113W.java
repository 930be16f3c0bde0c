/*
 * Registers four event items (codes 1, 3, 4 and 204) and one action item (code 104) as soon as it
 * is constructed.
 */
package com.garmetra.edilife.main.page.selvato.rule_model.ipcam;

import app.rule.model.ActionItem;
import app.rule.model.DeviceCapability;

public class IC_7113W extends DeviceCapability {

	public IC_7113W() {
		super();

		createSupportList();
	}

	@Override
	public void createSupportList() {
		add2EventList(new ActionItem(1));
		add2EventList(new ActionItem(3));
		add2EventList(new ActionItem(4));
		add2EventList(new ActionItem(204));
		add2ActionList(new ActionItem(104));
	}
}
