/*
 * Write-only role record that the game fills and passes to the SDK's role reports; toString
 * serialises the five fields as one JSON object string.
 */
package cn.draritro.sdk.entry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 角色信息, toString 为 json 对象(网页 js 接口读取)
 */
public class RoleData {
	private String roleId;
	private String roleName;
	private String roleLevel;
	private String serverId;
	private String serverName;

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public void setRoleLevel(String roleLevel) {
		this.roleLevel = roleLevel;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	@Override
	public String toString() {
		JSONObject obj = new JSONObject();
		// JSONObject.put with a null value removes the key, so an unset field is left out of the
		// output rather than written as null. If put fails, the object built so far is still
		// returned.
		try {
			obj.put("roleId", roleId);
			obj.put("roleName", roleName);
			obj.put("roleLevel", roleLevel);
			obj.put("serverId", serverId);
			obj.put("serverName", serverName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj.toString();
	}
}
