/*
 * Tests login through GlobalyzerAPI against a local server started in a scratch folder, whose
 * users.properties and rule set files the tests edit to shape the answers. The session is set up
 * once without logging in, so there is no account expiration date until a login succeeds. The
 * tests share that server and session. The proxy test ends with a direct login so the stored URL
 * points back at the local server.
 */
package com.talmerel.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmerel.scanner.investigator.LoginExecutor;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Login against the rule server stand-in: account, saved credentials, rule sets, failures and the
 * licence check of local rule sets.
 */
class LoginTest {

  private static Path s_server;
  private static String s_url;

  @BeforeAll
  static void session() throws Exception {
    Path dir = TestSupport.scratch();
    GlobalyzerAPI.setSessionSettings(dir.resolve("data").toString(), null, null);
    s_url = TestSupport.startServer(dir);
    s_server = dir.resolve("server");
    // Nothing is known about the account before the first login.
    assertNull(GlobalyzerAPI.getAccountExpirationDate());
  }

  private static List<String> ruleSetNames() throws GlobalyzerAPIException {
    List<String> names = new ArrayList<String>();
    for (RuleSetNameAndOwner r : GlobalyzerAPI.listRuleSets()) {
      names.add(r.getRuleSetName() + "/" + r.getRuleSetOwner());
    }
    return names;
  }

  @Test
  void loginGivesAccountAndRuleSetsAndSavesTheCredentials() throws Exception {
    GlobalyzerAPI.login(TestSupport.USER, TestSupport.PASSWORD, s_url, null, null, null, null);
    assertEquals("1.0.0", GlobalyzerAPI.getServerVersion());
    assertEquals(new SimpleDateFormat("yyyyMMdd").parse("20991231"), GlobalyzerAPI.getAccountExpirationDate());

    // All nulls reuse the saved credentials and server URL.
    GlobalyzerAPI.login(null, null, null, null, null, null, null);
    assertEquals(List.of("Java Rules/member@example.com"), ruleSetNames());

    String rules = Files.readString(s_server.resolve("java.ruleset"));
    // A copy of the rule set under a new name, which reloadRuleSets picks up without a new login.
    Files.writeString(s_server.resolve("z.ruleset"), rules.replace("name=Java Rules", "name=alpha rules"));
    GlobalyzerAPI.reloadRuleSets();
    // 'a' sorts after 'J' by character code, so "alpha rules" coming first shows that the list
    // order ignores case.
    assertEquals(List.of("alpha rules/member@example.com", "Java Rules/member@example.com"), ruleSetNames());
  }

  @Test
  void failedLoginsEndInTheMessageOfTheirStatus() throws Exception {
    // Appends an account with a past end date and an admin account with no email or company.
    Files.writeString(s_server.resolve("users.properties"), "\nexpired.password=pw\nexpired.email=e@example.com\n"
        + "expired.company=Co\nexpired.endDate=20200101\nadmin.password=pw\nadmin.endDate=20991231\n",
        StandardOpenOption.APPEND);
    int closedPort;
    // Binds a free port and closes it, so nothing is listening on closedPort.
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    // Each row gives the user, password, URL and a fragment of the expected message.
    String[][] cases = {{TestSupport.USER, "wrong", s_url, "Invalid Password"}, {"nobody", "pw", s_url, "Invalid User"},
        {"expired", "pw", s_url, "Account Expired"}, {"admin", "pw", s_url, "Admin account"},
        {TestSupport.USER, TestSupport.PASSWORD, "http://localhost:" + closedPort, "Unable to connect"}};
    for (String[] c : cases) {
      GlobalyzerAPIException e = assertThrows(GlobalyzerAPIException.class,
          () -> GlobalyzerAPI.login(c[0], c[1], c[2], null, null, null, null));
      assertTrue(e.getMessage().contains(c[3]), e.getMessage());
    }
  }

  @Test
  void loginGoesThroughTheStoredProxy() throws Exception {
    // The stand-in also answers requests in proxy form, so it can stand as the proxy to a host that doesn't exist.
    String port = s_url.substring(s_url.lastIndexOf(':') + 1);
    // The .invalid host cannot resolve, so the login succeeds only through the proxy at the local
    // server's port.
    GlobalyzerAPI.login(TestSupport.USER, TestSupport.PASSWORD, "http://rules.invalid", "proxy-user", "proxy-pass",
        "localhost", port);
    // All nulls reuse the stored proxy settings as well as the login.
    GlobalyzerAPI.login(null, null, null, null, null, null, null);
    assertEquals("1.0.0", GlobalyzerAPI.getServerVersion());
    // An empty proxy host replaces the stored one, and the login then fails to connect.
    GlobalyzerAPIException e = assertThrows(GlobalyzerAPIException.class,
        () -> GlobalyzerAPI.login(null, null, null, null, null, "", null));
    assertTrue(e.getMessage().contains("Unable to connect"), e.getMessage());
    // Logs in directly again so later tests are not left depending on the proxy.
    GlobalyzerAPI.login(TestSupport.USER, TestSupport.PASSWORD, s_url, null, null, null, null);
  }

  @Test
  void localRuleSetsStayBehindTheLicenceCheck() {
    // Asking for local rule sets with a licence path that does not exist fails, naming the path,
    // and leaves no local user behind.
    GlobalyzerAPIException e = assertThrows(GlobalyzerAPIException.class, () -> GlobalyzerAPI.login(TestSupport.USER,
        TestSupport.PASSWORD, s_url, null, null, null, null, true, null, "/no/such/licence.lic"));
    assertTrue(e.getMessage().startsWith("GlobalyzerLicense:") && e.getMessage().contains("/no/such/licence.lic"));
    assertNull(LoginExecutor.getLocalUser());
  }
}
