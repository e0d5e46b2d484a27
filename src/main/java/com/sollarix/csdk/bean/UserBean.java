/*
 * Mutable holder whose nine fields map one to one onto the columns DBHelper reads and writes; uId
 * is the table's primary key, so saving a bean with a known uId replaces that row.
 */
package com.sollarix.csdk.bean;

/**
 * A signed-in user as kept in the local users table.
 */
public class UserBean {
    private long uId;
    private String token;
    private String uName;
    private String pwd;
    private String phone;
    /**
     * Stored by DBHelper as 1 for true and 0 for false; a row only counts as a visitor when this
     * is false.
     */
    private boolean third;
    private int userType;
    private long lastLoginTime;
    private int age;

    public long getUId() {
        return uId;
    }

    public void setUId(long uId) {
        this.uId = uId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUName() {
        return uName;
    }

    public void setUName(String uName) {
        this.uName = uName;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    /**
     * The getter name differs from the field and setter; DBHelper and UserListAdapter read the
     * phone through this one.
     */
    public String getPhoneNum() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public boolean isThird() {
        return third;
    }

    public void setThird(boolean third) {
        this.third = third;
    }

    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    /**
     * Seconds since the epoch.
     */
    public long getLastLoginTime() {
        return lastLoginTime;
    }

    public void setLastLoginTime(long lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }
}
