/*
 * Gson holder for device search fields under flat dotted keys. The string fields start null,
 * searchUid explicitly so. Whether those nulls appear in the output depends on the builder.
 * JsonUtils.toJson and buildCommandJson serialize nulls, while buildCommandJsonCompact drops them,
 * even when this object sits inside the cmd list.
 */
package app.device.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Flat "search.*" keys. searchWebPort, searchPnv and searchSelvaTo default to 0 and are always
 * written.
 */
public class SearchRequest {

	@Expose
	@SerializedName("search.name")
	public String searchName;

	@Expose
	@SerializedName("search.mac")
	public String searchMac;

	@Expose
	@SerializedName("search.vendor")
	public String searchVendor;

	@Expose
	@SerializedName("search.model")
	public String searchModel;

	@Expose
	@SerializedName("search.fwversion")
	public String searchFwVersion;

	@Expose
	@SerializedName("search.ip")
	public String searchIp;

	@Expose
	@SerializedName("search.webport")
	public int searchWebPort;

	@Expose
	@SerializedName("search.subnet")
	public String searchSubnet;

	@Expose
	@SerializedName("search.gateway")
	public String searchGateway;

	@Expose
	@SerializedName("search.pnv")
	public int searchPnv;

	@Expose
	@SerializedName("search.protocolversion")
	public String searchProtocolVersion;

	@Expose
	@SerializedName("search.uid")
	public String searchUid = null;

	@Expose
	@SerializedName("search.selvato")
	public int searchSelvaTo = 0;
}
