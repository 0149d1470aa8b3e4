// Example: what a caller of the library writes. It sets up a session in a scratch folder, signs in
// to the rule server stand-in, scans a source folder with the stand-in's Java rule set, writes a
// detailed CSV report and prints its path and the scan history. See README.md to run it.

import com.talmerel.api.GlobalyzerAPI;
import com.talmerel.api.GlobalyzerAPIReportTypes;
import com.talmerel.api.GlobalyzerAPIScanDetails;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ScanExample {

  public static void main(String[] args) throws Exception {
    // Exits with status 2 when no source folder is given; a second argument replaces the default
    // server address.
    if (args.length < 1) {
      System.err.println("usage: ScanExample SOURCE_FOLDER [SERVER_URL]");
      System.exit(2);
    }
    String server = args.length > 1 ? args[1] : "http://localhost:8080";
    Path work = Files.createTempDirectory("talmerel-example");

    // The session must be set up before login, or login sets it up itself with defaults and this
    // call then does nothing; "120" seconds lies within the allowed 0 to 600.
    GlobalyzerAPI.setSessionSettings(work.resolve("data").toString(), false, "120");
    GlobalyzerAPI.login("member", "member-pass", server, null, null, null, null);
    GlobalyzerAPI.createProject("example", Paths.get(args[0]).toAbsolutePath().toString());

    GlobalyzerAPIScanDetails details = new GlobalyzerAPIScanDetails();
    details.setTodoComment("TODO");
    // Element 0 is the scan name, which is a generated default when null is passed.
    String scan = (String) GlobalyzerAPI.createScanWithInfo("example", null, "Java Rules", "member@example.com",
        details)[0];
    // Null priorities report all of them, and true still writes the report when the scan had
    // errors.
    Object[] run = GlobalyzerAPI.executeScan("example", scan, work.toString(),
        GlobalyzerAPIReportTypes.ScanDetailedCSV, null, true);

    System.out.println("Report: " + run[0]);
    System.out.println(GlobalyzerAPI.getScanHistory("example", scan));
    GlobalyzerAPI.closeDatabaseConnection();
  }
}
