/*
 * Registers nothing at construction. setSmartBridgeData adds two fixed event items, then one item
 * per RuleEntry carrying that entry's type, name and id.
 */
package com.garmetra.edilife.main.page.selvato.rule_model.ipcam;

import app.rule.entry.RuleEntry;
import app.rule.model.ActionItem;
import app.rule.model.DeviceCapability;

import java.util.List;

public class IC_5170SC extends DeviceCapability {

	@Override
	public void createSupportList() {
		//do nothing
	}
	
	public void setSmartBridgeData(List<RuleEntry> iot_device_data) {
		//fixed event
		add2EventList(new ActionItem(1));
		add2EventList(new ActionItem(3));
		
		if( iot_device_data != null && !iot_device_data.isEmpty() ) {
			for( RuleEntry entry : iot_device_data ) {
				// Type 4 adds items of types 4 and 204. Null or empty data leaves only the fixed
				// pair.
				if( entry.getType() == 4 ) {
					//switch entries register two events
					add2EventList(new ActionItem(4, entry.getName(), entry.getId()));			
					add2EventList(new ActionItem(204, entry.getName(), entry.getId()));
				} else {
					add2EventList(new ActionItem(entry.getType(), entry.getName(), entry.getId()));
				}
			}
		}
	}
}
