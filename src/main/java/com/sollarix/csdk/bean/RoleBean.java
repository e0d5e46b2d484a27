/*
 * Mutable holder for one role report: ids and names as strings, level and data type as ints. Only
 * dataType, roleId and serverId have getters, so those are the fields other code can read back.
 */
package com.sollarix.csdk.bean;

/**
 * The game role last reported, as the account system keeps it.
 */
public class RoleBean {
    private int dataType;
    private String roleId;
    private String roleName;
    private String serverId;
    private String serverName;
    private int roleLevel;

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setRoleLevel(int roleLevel) {
        this.roleLevel = roleLevel;
    }
}
