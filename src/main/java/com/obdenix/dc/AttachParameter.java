/*
 * Holds the optional partition, server and role id that an event may carry, and builds one from a
 * JSON string; DcAgent copies each non-null field into the event record.
 */
package com.obdenix.dc;

import org.json.JSONException;
import org.json.JSONObject;

public class AttachParameter {
	private String partition = null;
	private String server = null;
	private String role_id = null;
	public String getPartition() {
		return partition;
	}
	public void setPartition(String partition) {
		this.partition = partition;
	}
	public String getServer() {
		return server;
	}
	public void setServer(String server) {
		this.server = server;
	}
	public String getRole_id() {
		return role_id;
	}
	public void setRole_id(String role_id) {
		this.role_id = role_id;
	}
	
	/**
	 * A null or empty string gives null, and the event is then sent without these fields. All
	 * three keys are required because getString throws JSONException for a missing key; for
	 * example, {"partition":"p1","server":"s1"} fails for lack of role_id.
	 */
	public static AttachParameter objectFromJson(String json_str) throws JSONException{
		AttachParameter ret = null;
		if(json_str != null && !json_str.equals("")){
			JSONObject jsonObject = new JSONObject(json_str);
			String partition = jsonObject.getString("partition");
			String server = jsonObject.getString("server");
			String role_id = jsonObject.getString("role_id");
			ret = new AttachParameter();
			ret.partition = partition;
			ret.server = server;
			ret.role_id = role_id;
		}
		return ret;
	}
}
