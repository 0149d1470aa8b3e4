package com.talmerel.api;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Shared set-up of the tests: a scratch folder, the rule server stand-in on a free port of this
 * machine over a copy of its sample data, and a small Java source folder.
 */
final class TestSupport {

  static final String USER = "member";
  static final String PASSWORD = "member-pass";
  static final String OWNER = "member@example.com";
  static final String RULESET = "Java Rules";

  private TestSupport() {
  }

  static Path scratch() throws IOException {
    // Each call makes a new folder, and nothing here deletes it.
    return Files.createTempDirectory("talmerel-test");
  }

  /**
   * Starts the stand-in over a copy of stubs/rule-server/data in dir/server.
   *
   * @return its URL
   */
  static String startServer(Path dir) throws IOException {
    Path data = Files.createDirectories(dir.resolve("server"));
    // This path is relative to the working folder, so the tests must run from the project root.
    try (var files = Files.list(Paths.get("stubs/rule-server/data"))) {
      for (Path f : (Iterable<Path>) files::iterator) {
        Files.copy(f, data.resolve(f.getFileName()));
      }
    }
    // RuleServer lives in the default package, which a named package reaches only by reflection.
    HttpServer server;
    try {
      // Port 0 lets the system pick a free port, and the port actually bound is read back below.
      server = (HttpServer) Class.forName("RuleServer").getMethod("start", int.class, Path.class).invoke(null, 0, data);
    } catch (ReflectiveOperationException e) {
      throw new IOException(e);
    }
    return "http://localhost:" + server.getAddress().getPort();
  }

  /**
   * Sets the session up in dir/data with a file database, starts the stand-in and signs in.
   */
  static Path sessionAndLogin(Path dir, Boolean filterWithDictionary) throws Exception {
    GlobalyzerAPI.setSessionSettings(dir.resolve("data").toString(), filterWithDictionary, null);
    GlobalyzerAPI.login(USER, PASSWORD, startServer(dir), null, null, null, null);
    return dir.resolve("server");
  }

  static void write(Path file, String text) throws IOException {
    Files.createDirectories(file.getParent());
    Files.write(file, text.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * A small source folder: App.java has two plain strings, a TODO line, an ignored line, a
   * locale-sensitive call, a general pattern and a file reference; Util.java has a filtered key;
   * notes.txt is not a Java file.
   */
  static Path sources(Path dir) throws IOException {
    Path src = dir.resolve("src");
    write(src.resolve("app/App.java"), String.join("\n",
        "class App {",
        "  String greeting = \"Hello world\";",
        "  String todo = \"Fix me later\"; // TODO-I18N",
        "  // IGNORE-NEXT",
        "  String ignored = \"Not for translation\";",
        "  String upper = name.toUpperCase();",
        "  byte[] raw = text.getBytes();",
        "  String icon = \"images/logo.png\";",
        "}"));
    write(src.resolve("app/Util.java"), "class Util { String key = \"CONFIG_KEY\"; }\n");
    write(src.resolve("notes.txt"), "\"not scanned\"\n");
    return src;
  }
}
