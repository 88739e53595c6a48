/*
 * Holds the outcome of a registration attempt: a result code, an error message shown on FAILED and
 * the user info used on SUCCESS. Values are set only through the constructor.
 */
package com.galvitix.mbilliard.online;

public class RegisterResult {

    public enum RegisterResultCode { SUCCESS, FAILED, CONNECTION_FAILED }
    
    private RegisterResultCode code;
    private String errorMessage = null;
    private UserInfo userInfo;

    public RegisterResult(RegisterResultCode code, String errorMessage, UserInfo userInfo) {
        this.code = code;
        this.errorMessage = errorMessage;
        this.userInfo = userInfo;
    }

    public RegisterResultCode getCode() {
        return code;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

}
