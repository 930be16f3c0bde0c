/*
 * Registers two fixed event items, codes 1 and 3, from the constructor through createSupportList,
 * and no action items.
 */
package com.garmetra.edilife.main.page.selvato.rule_model.ipcam;

import app.rule.model.ActionItem;
import app.rule.model.DeviceCapability;

public class IC_5150W extends DeviceCapability {
	
	public IC_5150W() {
		super();
		
		createSupportList();
	}

	@Override
	public void createSupportList() {
		add2EventList(new ActionItem(1));
		add2EventList(new ActionItem(3));
	}
}
