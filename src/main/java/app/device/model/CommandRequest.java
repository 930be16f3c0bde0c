package app.device.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Envelope with customer name, uid, mac and a mixed "cmd" list.
 */
public class CommandRequest {

	/**
	 * Customer name.
	 */
	@Expose
	@SerializedName("customer.name")
	public String customerName;

	/**
	 * Device user id.
	 */
	@Expose
	@SerializedName("uid")
	public String uid;

	/**
	 * Device MAC address.
	 */
	@Expose
	@SerializedName("mac")
	public String mac;

	@Expose
	@SerializedName("cmd")
	public List<Object> cmd;

	/**
	 * Builds a command request.
	 *
	 * @param customerName Customer name.
	 * @param uid User id.
	 * @param mac MAC address.
	 * @param id Command id.
	 */
	public CommandRequest(String customerName, String uid, String mac, String id) {
		this.customerName = customerName;
		this.uid = uid;
		this.mac = mac;
		CommandId commandId = new CommandId();
		commandId.id = id;

		// The id entry is always first in cmd. JsonUtils appends the command after it, and
		// parseCommand skips entries that carry an id.
		cmd = new ArrayList<>();
		cmd.add(commandId);
	}

	/**
	 * Holds the command id.
	 */
	public class CommandId {

		/**
		 * Command id.
		 */
		@Expose
		@SerializedName("id")
		public String id;

	}
}
