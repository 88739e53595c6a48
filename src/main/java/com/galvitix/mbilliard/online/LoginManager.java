/*
 * Static client for the accounts server. Each call builds a parameter map, sends it with
 * MultiPlayerUtil.getJsonData to accountsServerUrl plus a path, and converts the JSON reply into a
 * result object. Failures come back as result codes instead of exceptions. Registration adds a
 * signature field. Name-and-password login and Facebook login share one private parser that builds
 * UserInfo from the reply.
 */
package com.galvitix.mbilliard.online;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.galvitix.mbilliard.MBilliardSettings;
import com.galvitix.mbilliard.online.MBilliardLoginResult.LoginResultCode;
import com.galvitix.mbilliard.online.RegisterResult.RegisterResultCode;

public class LoginManager {
  /**
   * On success the last two UserInfo arguments, which login fills from adsEnabled and
   * advancedPointer, are fixed at true and false.
   */
  public static RegisterResult register(String userName, String password) {
    try {
      String url = MBilliardSettings.accountsServerUrl + "/android/register";
      JSONObject jsonResult;

      try {
        Map<String, String> params = new HashMap<String, String>();
        params.put("username", userName);
        params.put("password", password);
        // Name and password in a mirrored order; for example, "ann" and "pw" give "annpwpwann",
        // and this string is passed to getMD5Signature.
        String signatureBase = userName + password + password + userName;
        String signature = MultiPlayerUtil.getMD5Signature(signatureBase);
        params.put("signature", signature);

        jsonResult = MultiPlayerUtil.getJsonData(url, params);
      } catch (Exception e) {
        e.printStackTrace();
        return new RegisterResult(RegisterResultCode.CONNECTION_FAILED, "Connection failed!", null);
      }

      // A reply without "result" throws JSONException, which the outer catch turns into FAILED
      // with "Unknown error".
      String resultCode = jsonResult.getString("result");

      if (resultCode.equals("SUCCESS")) {
        String authToken = jsonResult.getString("authToken");
        Long userId = jsonResult.getLong("userId");
        String loggedUserName = jsonResult.getString("userName");
        
        // The user name stands in for the real name only when the "realName" key is absent.
        String realName = loggedUserName;
        if(jsonResult.has("realName")) {
          realName = jsonResult.getString("realName");
        }
        
        String countryCode = null;
        // isNull is true both for a missing key and for a JSON null, so countryCode stays null and
        // credits stays 0 in either case.
        if(!jsonResult.isNull("countryCode")) {
          countryCode = jsonResult.getString("countryCode");
        }
        
        int credits = 0;
        if(!jsonResult.isNull("credits")) {
          credits = jsonResult.getInt("credits");
        }
        
        return new RegisterResult(RegisterResultCode.SUCCESS, null, new UserInfo(userId, loggedUserName, realName, authToken, countryCode, credits, true, false));
      }

      else {
        // The server's error text is passed on to the caller; if "error" is missing, the outer
        // catch reports "Unknown error" instead.
        String error = jsonResult.getString("error");
        return new RegisterResult(RegisterResultCode.FAILED, error, null);
      }
      
    } catch (JSONException e) {
      return new RegisterResult(RegisterResultCode.FAILED, "Unknown error", null);
    }
  }
  
  /**
   * Unlike register, no signature is added to these parameters.
   */
  public static MBilliardLoginResult galvitixLogin(String userName, String password) {
    Map<String, String> paramsMap = new HashMap<String, String>();
    paramsMap.put("username", userName);
    paramsMap.put("password", password);
    return login("android/login", paramsMap);
  }
  
  public static MBilliardLoginResult facebookLogin(String accessToken) {
    Map<String, String> paramsMap = new HashMap<String, String>();
    paramsMap.put("accessToken", accessToken);
    return login("android/fblogin", paramsMap);
  }
  
  /**
   * The uri is given without a leading slash, so for example "android/login" becomes
   * accountsServerUrl + "/android/login".
   */
  private static MBilliardLoginResult login(String uri, Map<String, String> paramsMap) {
    try {
      String url = MBilliardSettings.accountsServerUrl + "/" + uri;
      JSONObject jsonResult;
      
      try {
        jsonResult = MultiPlayerUtil.getJsonData(url, paramsMap);
      } catch (Exception ec) {
        // The exception is dropped and only the CONNECTION_FAILED code with a fixed message is
        // returned.
        return new MBilliardLoginResult(LoginResultCode.CONNECTION_FAILED, "Connection failed", null);
      }
      
      String resultCode = jsonResult.getString("result");
  
      // The comparison is exact and case-sensitive, so any other value, "success" included, falls
      // through to FAILED.
      if (resultCode.equals("SUCCESS")) {
        String authToken = jsonResult.getString("authToken");
        Long userId = jsonResult.getLong("userId");
        String userName = jsonResult.getString("userName");

        String realName = userName;
        if(jsonResult.has("realName")) {
          realName = jsonResult.getString("realName");
        }
        
        String countryCode = null;
        if(!jsonResult.isNull("countryCode")) {
          countryCode = jsonResult.getString("countryCode");
        }
        
        int credits = 0;
        if(!jsonResult.isNull("credits")) {
          credits = jsonResult.getInt("credits");
        }
        
        // When the key is absent or null, ads default to on and the advanced pointer defaults to
        // off.
        boolean adsEnabled = true;
        if(!jsonResult.isNull("adsEnabled")) {
          adsEnabled = jsonResult.getBoolean("adsEnabled");
        }
        
        boolean advancedPointer = false;
        
        if(!jsonResult.isNull("advancedPointer")) {
          advancedPointer = jsonResult.getBoolean("advancedPointer");
        }
        
        UserInfo userInfo = new UserInfo(userId, userName, realName, authToken, countryCode, credits, adsEnabled, advancedPointer);
        return new MBilliardLoginResult(LoginResultCode.SUCCESS, null, userInfo);
      }
  
      else {
        // FAILED carries no message and no user, so callers can only tell that the login was
        // refused.
        return new MBilliardLoginResult(LoginResultCode.FAILED, null, null);
      }
    }
    
    catch(JSONException je) {
      je.printStackTrace();
      // A malformed or incomplete reply is reported as CONNECTION_FAILED, not FAILED, so
      // LoginActivity offers the connection retry dialog.
      return new MBilliardLoginResult(LoginResultCode.CONNECTION_FAILED, "Response error!", null);
    }
  }
}
