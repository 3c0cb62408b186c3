/*
 * A mutable holder of role fields that the game sets one at a time. Only the role id, role name
 * and server id have getters, so the other values can be stored here but not read back through
 * this class.
 */
package com.galnotra.sdk.base.model;

/**
 * The last game role the game reported.
 */
public class RoleInfo {

    private String roleId;
    private String roleName;
    private int level;
    private int vipLevel;
    private int serverId;
    private String serverName;
    private int guildId;
    private String guildName;
    private int balance;
    /**
     * A String kept beside the int serverId; the two are set separately, and nothing here keeps
     * them in step.
     */
    private String serverIdForReport;
    private long createRoleTime;

    public String getRoleId() { return roleId; }
    public void setRoleId(String roleId) { this.roleId = roleId; }
    public String getRoleName() { return roleName; }
    public void setRoleName(String roleName) { this.roleName = roleName; }
    public void setLevel(int level) { this.level = level; }
    public void setVipLevel(int vipLevel) { this.vipLevel = vipLevel; }
    public int getServerId() { return serverId; }
    public void setServerId(int serverId) { this.serverId = serverId; }
    public void setServerName(String serverName) { this.serverName = serverName; }
    public void setGuildId(int guildId) { this.guildId = guildId; }
    public void setGuildName(String guildName) { this.guildName = guildName; }
    public void setBalance(int balance) { this.balance = balance; }
    public void setServerIdForReport(String serverIdForReport) { this.serverIdForReport = serverIdForReport; }
    public void setCreateRoleTime(long createRoleTime) { this.createRoleTime = createRoleTime; }
}
