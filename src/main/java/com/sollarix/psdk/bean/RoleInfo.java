/*
 * Mutable description of the player's current role. It holds server and role ids and names, level,
 * party, balance, VIP level, creation time and a dataType stage. The pay flow reads only the
 * server and role ids and names. FunImpl.submitExtraData copies dataType, the ids, the names and
 * the level into the channel's RoleBean, so party, balance, VIP level and creation time are not
 * passed on there. dataType is a plain int, and nothing here checks it against the constants 1 to
 * 4.
 */
package com.sollarix.psdk.bean;

public class RoleInfo {

    /**
     * The four stage constants run from 1 to 4; submitExtraData passes dataType to the channel
     * without mapping it.
     */
    public final static int CREATE_ROLE = 1;

    public final static int ENTER_GAME = 2;

    public final static int LEVEL_UP = 3;

    public final static int EXIT_GAME = 4;

    private int dataType;

    private String serverId;

    private String serverName;

    private String roleId;

    private String roleName;

    private int roleLevel;

    private String partyName;

    /**
     * Held as text rather than a number, so no arithmetic or range check applies to it here.
     */
    private String balance;

    private int vipLevel;

    /**
     * Kept as a long and never converted or formatted by this class.
     */
    private long roleCTime;

    public RoleInfo(int dataType, String serverId, String serverName, String roleId, String roleName, int roleLevel, String partyName, String balance, int vipLevel, long roleCTime) {
        this.dataType = dataType;
        this.serverId = serverId;
        this.serverName = serverName;
        this.roleId = roleId;
        this.roleName = roleName;
        this.roleLevel = roleLevel;
        this.partyName = partyName;
        this.balance = balance;
        this.vipLevel = vipLevel;
        this.roleCTime = roleCTime;
    }

    /**
     * Leaves strings null and ints zero; a null server or role field goes into the order request
     * as a null value.
     */
    public RoleInfo() {
    }

    /**
     * @return 游戏币余额
     */
    public String getBalance() {
        return balance;
    }

    /**
     * @return 角色状态
     */
    public int getDataType() {
        return dataType;
    }

    /**
     * @return 帮派名字
     */
    public String getPartyName() {
        return partyName;
    }

    /**
     * @return 角色创建时间
     */
    public long getRoleCTime() {
        return roleCTime;
    }

    /**
     * @return 角色ID
     */
    public String getRoleId() {
        return roleId;
    }

    /**
     * @return 角色等级
     */
    public int getRoleLevel() {
        return roleLevel;
    }

    /**
     * @return 角色名字
     */
    public String getRoleName() {
        return roleName;
    }

    /**
     * @return 区服ID
     */
    public String getServerId() {
        return serverId;
    }

    /**
     * @return 区服名字
     */
    public String getServerName() {
        return serverName;
    }

    /**
     * @return VIP等级
     */
    public int getVipLevel() {
        return vipLevel;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    /**
     * Accepts any int, including values outside the four stage constants.
     */
    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public void setPartyName(String partyName) {
        this.partyName = partyName;
    }

    public void setRoleCTime(long roleCTime) {
        this.roleCTime = roleCTime;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public void setRoleLevel(int roleLevel) {
        this.roleLevel = roleLevel;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setVipLevel(int vipLevel) {
        this.vipLevel = vipLevel;
    }

    @Override
    public String toString() {
        return "RoleInfo{" +
                "dataType=" + dataType +
                ", serverId='" + serverId + '\'' +
                ", serverName='" + serverName + '\'' +
                ", roleId='" + roleId + '\'' +
                ", roleName='" + roleName + '\'' +
                ", roleLevel=" + roleLevel +
                ", partyName='" + partyName + '\'' +
                ", balance='" + balance + '\'' +
                ", vipLevel=" + vipLevel +
                ", roleCTime=" + roleCTime +
                '}';
    }
}
