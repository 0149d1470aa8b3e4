/*
 * Signs a user in by posting the user name and password as properties to the server's /login path
 * and reading the reply's status; on success it builds a LoginUser from the reply's fields and
 * numbered rule sets. The signed-in user and the local user live in static fields shared by all
 * callers, not in the singleton instance. Login replaces only the signed-in user; the local user
 * changes only through setLocalUser.
 */
package com.talmerel.scanner.investigator;

import com.talmerel.database.hibernate.util.MasterDao;
import com.talmerel.scanner.util.GIUtilities;
import com.talmerel.scanner.util.GyzrConfig;
import com.talmerel.scanner.util.GyzrLogger;
import com.talmerel.scanner.util.RulesetData;

import java.io.IOException;
import java.text.ParseException;
import java.util.Properties;

/**
 * Signs users in to the server that GyzrConfig names, and holds the signed-in user and the local
 * user of a licence.
 */
public class LoginExecutor {

  private static final LoginExecutor INSTANCE = new LoginExecutor();

  private static LoginUser s_user = null;
  private static LoginUser s_localUser = null;

  private LoginExecutor() {
  }

  public static LoginExecutor getInstance() {
    return INSTANCE;
  }

  public static LoginUser getUser() {
    return s_user;
  }

  public static LoginUser getLocalUser() {
    return s_localUser;
  }

  public static void setLocalUser(LoginUser user) {
    s_localUser = user;
  }

  /**
   * Signs in; on success the user, with the names of their rule sets, becomes the current user, and
   * the login and the encrypted password are saved in the master database.
   */
  public LoginExecutorStatus login(String username, String password) {
    Properties request = new Properties();
    request.setProperty("user", username);
    request.setProperty("password", password);
    Properties reply;
    try {
      reply = GIUtilities.loadProperties(GIUtilities.serverRequest("/login", GIUtilities.storeProperties(request)));
    } catch (IOException e) {
      GyzrLogger.getLogger(LoginExecutor.class).error("Cannot reach the server: " + e.getMessage());
      return LoginExecutorStatus.UNABLE_TO_CONNECT;
    }
    // A reply with no status, or with a name that is not a LoginExecutorStatus constant, throws
    // here instead of returning a status.
    LoginExecutorStatus status = LoginExecutorStatus.valueOf(reply.getProperty("status"));
    if (status == LoginExecutorStatus.SUCCESS) {
      LoginUser user = new LoginUser();
      user.setEmail(reply.getProperty("email"));
      user.setCompanyName(reply.getProperty("company"));
      user.setServerVersion(reply.getProperty("serverVersion"));
      try {
        // An unreadable end date is only logged, so the sign-in still succeeds with a null end
        // date.
        user.setEndDate(GIUtilities.YYYYMMDD.parse(reply.getProperty("endDate")));
      } catch (ParseException e) {
        GyzrLogger.getLogger(LoginExecutor.class).warn("Unreadable end date " + reply.getProperty("endDate"));
      }
      // Rule sets are numbered from 1; a count of 2 reads ruleset.1.name/owner and
      // ruleset.2.name/owner, and a missing count means none.
      int count = Integer.parseInt(reply.getProperty("rulesets.count", "0"));
      for (int i = 1; i <= count; i++) {
        user.addRuleset(new RulesetData(reply.getProperty("ruleset." + i + ".name"),
            reply.getProperty("ruleset." + i + ".owner")));
      }
      // Set only after the user is fully built; any other status leaves the previous user in
      // place.
      s_user = user;
      MasterDao.getInstance().setConfigValue(GyzrConfig.class, "user_login", username);
      MasterDao.getInstance().setConfigValue(GyzrConfig.class, "user_password", GIUtilities.cryptoEncrypt(password));
    }
    return status;
  }
}
