/*
 * Holds one account's credentials and login status, together with the JSON keys and status strings
 * that MainActivity uses for requests and replies.
 */
package com.norbetec.erp;

public class UserInfo {
    protected int userAutoID;
    protected String userName, password;
    protected String loginStatus;

    protected static final String USER_NAME_TAG = "uid";
    protected static final String PASSWORD_TAG = "pwd";
    protected static final String STATUS_TAG = "status";
    protected static final String LOGIN_SUCCESS = "login";
    protected static final String LOGIN_ERROR = "loginFail";
    protected static final String LOGIN_ERROR_NULL = "null";

    public UserInfo() {}
}
