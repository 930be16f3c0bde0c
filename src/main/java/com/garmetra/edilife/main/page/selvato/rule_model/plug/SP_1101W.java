/*
 * The constructor fills an action-only list with codes 101 and 102, and adds no event items.
 */
package com.garmetra.edilife.main.page.selvato.rule_model.plug;

import app.rule.model.ActionItem;
import app.rule.model.DeviceCapability;

public class SP_1101W extends DeviceCapability {
	
	public SP_1101W() {
		super();
		
		createSupportList();
	}

	@Override
	public void createSupportList() {
		add2ActionList(new ActionItem(101));
		add2ActionList(new ActionItem(102));
	}
}
