/*
 * Outcome of a LoginManager login call: a result code, an optional error text and, on success, the
 * user info. All three are set only through the constructor.
 */
package com.galvitix.mbilliard.online;

public class MBilliardLoginResult {
  private String errorMessage = null;
  private LoginResultCode code;
  private UserInfo userInfo;

  public MBilliardLoginResult(LoginResultCode code, String errorMessage, UserInfo userInfo) {
    this.code = code;
    this.errorMessage = errorMessage;
    this.userInfo = userInfo;
  }

  /**
   * SUCCESS comes with user info; FAILED and CONNECTION_FAILED come with none and lead to
   * different retry dialogs.
   */
  public enum LoginResultCode {
    SUCCESS, FAILED, CONNECTION_FAILED
  }
  
  public LoginResultCode getCode() {
    return code;
  }
  
  public UserInfo getUserInfo() {
    return userInfo;
  }
  
  public String getErrorMessage() {
    return errorMessage;
  }
}
