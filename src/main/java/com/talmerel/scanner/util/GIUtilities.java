package com.talmerel.scanner.util;

import com.talmerel.api.GlobalyzerAPIException;
import com.talmerel.database.hibernate.util.HibernateFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.cli.CommandLine;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.xml.XmlConfiguration;

/**
 * Utilities of the scanner: versions, names and paths, logging, saved passwords, rule set files,
 * the server connection, the use log and the machine-learning file names.
 */
public class GIUtilities {

  /**
   * SimpleDateFormat is not thread-safe, so this shared instance must be used by one thread at a
   * time.
   */
  public static final SimpleDateFormat YYYYMMDD = new SimpleDateFormat("yyyyMMdd");

  private static final String USELOG_FILE = "uselog.txt";
  private static final String CIPHER = "AES/GCM/NoPadding";
  private static final String KEY_SEED = "com.talmerel.scanner.util.GIUtilities saved password";

  private static Properties s_version = null;

  private GIUtilities() {
  }

  /**
   * Compares dotted versions part by part, numerically where both parts are numbers.
   *
   * @return -1, 0 or 1
   */
  public static int compareVersions(String v1, String v2) {
    // Runs of '.', '-', '_' or space count as one separator: "1.2-3" -> [1, 2, 3].
    String[] a = v1 == null ? new String[0] : v1.trim().split("[.\\-_ ]+");
    String[] b = v2 == null ? new String[0] : v2.trim().split("[.\\-_ ]+");
    for (int i = 0; i < Math.max(a.length, b.length); i++) {
      // Missing parts count as "0", so "1.2" equals "1.2.0".
      String x = i < a.length ? a[i] : "0";
      String y = i < b.length ? b[i] : "0";
      // Numeric parts compare as numbers, so "2.10" is above "2.9". Mixed parts compare as text.
      // Digit runs too long for a long throw NumberFormatException.
      int c = x.matches("\\d+") && y.matches("\\d+") ? Long.compare(Long.parseLong(x), Long.parseLong(y))
          : x.compareTo(y);
      if (c != 0) {
        return Integer.signum(c);
      }
    }
    return 0;
  }

  /**
   * Synchronized so the properties file is loaded only once.
   */
  private static synchronized String versionProperty(String key) {
    if (s_version == null) {
      try (InputStream in = GIUtilities.class.getResourceAsStream("/com/talmerel/version.properties")) {
        s_version = new Properties();
        s_version.load(in);
      } catch (IOException e) {
        throw new IllegalStateException("Cannot read version.properties", e);
      }
    }
    return s_version.getProperty(key);
  }

  /**
   * @return the version and the build number, as version.build
   */
  public static String getCoreVersionWithBuildNumber() {
    return versionProperty("version") + "." + versionProperty("build");
  }

  public static String getAPID() {
    return versionProperty("apid");
  }

  /**
   * Whether the string is a comma list of C, c and 1-5; null and blank mean every priority.
   */
  public static boolean isValidPriorityString(String priorityString) {
    // "C, 1,3", "" and "  " are valid. "1,,2" and "6" are not.
    return priorityString == null || priorityString.matches("\\s*([Cc1-5]\\s*(,\\s*[Cc1-5]\\s*)*)?");
  }

  /**
   * The default data directory, under the user's home.
   */
  public static String getGlobalyzerDir() {
    return System.getProperty("user.home") + File.separator + "Talmerel";
  }

  /**
   * Sets log4j2 up from log4j2.xml in the folder given to HibernateFactory, else from the bundled
   * one, with DBLOC standing for the data directory.
   */
  public static void setupLogging(CommandLine cmds, Class<?> clazz) {
    String dir = HibernateFactory.getLog4jPropertiesFileDir();
    try (InputStream in = dir != null ? new FileInputStream(new File(dir, "log4j2.xml"))
        : clazz.getResourceAsStream("/log4j2.xml")) {
      // Backslashes in the data directory become '/' before the path goes into the XML.
      String xml = new String(in.readAllBytes(), StandardCharsets.UTF_8)
          .replace("DBLOC", HibernateFactory.getDataDirectory().replace('\\', '/'));
      // Set up before log4j2 configures itself from the bundled file, which would make DBLOC/log.
      Configuration config = new XmlConfiguration(null,
          new ConfigurationSource(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
      // initialize hands back the existing configuration when log4j2 is already set up, and
      // reconfigure then applies this one.
      if (Configurator.initialize(config).getConfiguration() != config) {
        Configurator.reconfigure(config);
      }
    } catch (IOException | RuntimeException e) {
      // Goes to stderr because no logger is configured at this point.
      System.err.println("Logging cannot be set up: " + e);
    }
  }

  private static SecretKeySpec cryptoKey() throws GeneralSecurityException {
    // AES-128 key from the first 16 bytes of a SHA-256 over KEY_SEED. Changing KEY_SEED makes
    // every saved password undecryptable.
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(KEY_SEED.getBytes(StandardCharsets.UTF_8));
    return new SecretKeySpec(digest, 0, 16, "AES");
  }

  /**
   * Encrypts a password for saving; null stays null.
   */
  public static String cryptoEncrypt(String text) {
    if (text == null) {
      return null;
    }
    try {
      // A fresh 12-byte IV on every call, so the same password encrypts differently each time.
      byte[] iv = new byte[12];
      new SecureRandom().nextBytes(iv);
      Cipher cipher = Cipher.getInstance(CIPHER);
      cipher.init(Cipher.ENCRYPT_MODE, cryptoKey(), new GCMParameterSpec(128, iv));
      byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
      // Base64 of IV + ciphertext + 16-byte tag. An 8-byte password gives 12 + 8 + 16 = 36 bytes,
      // or 48 characters.
      return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Undoes cryptoEncrypt; null, or text that does not decrypt, gives null.
   */
  public static String cryptoDecrypt(String text) {
    if (text == null) {
      return null;
    }
    try {
      byte[] data = Base64.getDecoder().decode(text);
      Cipher cipher = Cipher.getInstance(CIPHER);
      // The first 12 bytes are the IV. Altered text fails the tag check, and text too short or not
      // Base64 throws IllegalArgumentException; both cases return null.
      cipher.init(Cipher.DECRYPT_MODE, cryptoKey(), new GCMParameterSpec(128, data, 0, 12));
      return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
    } catch (GeneralSecurityException | IllegalArgumentException e) {
      GyzrLogger.getLogger(GIUtilities.class).warn("A saved password cannot be decrypted");
      return null;
    }
  }

  /**
   * Whether a project or scan name holds no character that a file name can't: \ / : * ? " < > |
   * or a control character.
   */
  public static boolean validateName(String name) {
    // An empty name is refused, since the class needs at least one character.
    return name.matches("[^\\\\/:*?\"<>|\\p{Cntrl}]+");
  }

  /**
   * Forward slashes only, no doubled slash, no "./" segment and no trailing slash.
   */
  public static String normalizePath(String path) {
    // Backslashes become '/' and runs of slashes collapse: "a\\b//c" -> "a/b/c".
    String p = path.trim().replace('\\', '/').replaceAll("/+", "/");
    // One replace pass skips overlapping segments: "a/././b" -> "a/./b" -> "a/b". ".." is left as
    // is.
    while (p.contains("/./")) {
      p = p.replace("/./", "/");
    }
    p = p.startsWith("./") ? p.substring(2) : p;
    // A lone "/" is kept. "a/" -> "a".
    return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
  }

  /**
   * Reads the *.ruleset files of a directory.
   *
   * @return the rule set of that name and owner, or null
   */
  public static RulesetData importRuleSet(String dir, String name, String owner) throws IOException {
    // listFiles gives null when dir is not a readable directory.
    File[] files = new File(dir).listFiles((d, n) -> n.endsWith(".ruleset"));
    if (files == null) {
      return null;
    }
    // Sorted by name, so when several files share a name and owner, the first in order wins.
    Arrays.sort(files);
    for (File f : files) {
      Properties p = loadProperties(Files.readAllBytes(f.toPath()));
      if (name.equals(p.getProperty("name")) && owner.equals(p.getProperty("owner"))) {
        return RulesetData.fromProperties(p);
      }
    }
    return null;
  }

  public static String getServerUrl() {
    return GyzrConfig.getInstance().getServerUrl();
  }

  /**
   * Sends a request to the server at the URL and through the proxy that GyzrConfig holds: a POST
   * of the body, or a GET when it is null.
   *
   * @return the answer's body
   * @throws IOException when the server can't be reached or does not answer 200
   */
  public static byte[] serverRequest(String path, byte[] body) throws IOException {
    GyzrConfig cfg = GyzrConfig.getInstance();
    if (cfg.getServerUrl() == null) {
      throw new IOException("No server URL is set");
    }
    Proxy proxy = Proxy.NO_PROXY;
    if (cfg.getProxyHost() != null && !cfg.getProxyHost().isEmpty()) {
      proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(cfg.getProxyHost(),
          Integer.parseInt(cfg.getProxyPort() == null ? "80" : cfg.getProxyPort())));
    }
    // Trailing slashes are stripped so that the path's leading '/' is not doubled.
    HttpURLConnection c = (HttpURLConnection) new URL(cfg.getServerUrl().replaceAll("/+$", "") + path)
        .openConnection(proxy);
    // Ten seconds to connect and a minute for each read.
    c.setConnectTimeout(10000);
    c.setReadTimeout(60000);
    if (cfg.getProxyUserName() != null) {
      // Basic credentials are user:password, with an empty password when none is set.
      String auth = cfg.getProxyUserName() + ":" + (cfg.getProxyPassword() == null ? "" : cfg.getProxyPassword());
      c.setRequestProperty("Proxy-Authorization",
          "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
    }
    // Without a body, the request stays the default GET.
    if (body != null) {
      c.setRequestMethod("POST");
      c.setDoOutput(true);
      try (OutputStream out = c.getOutputStream()) {
        out.write(body);
      }
    }
    if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
      throw new IOException("The server answered " + c.getResponseCode() + " to " + path);
    }
    try (InputStream in = c.getInputStream()) {
      return in.readAllBytes();
    }
  }

  public static byte[] storeProperties(Properties p) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      // store writes a date comment line even when the comment is null, and loadProperties skips
      // it.
      p.store(out, null);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return out.toByteArray();
  }

  public static Properties loadProperties(byte[] text) throws IOException {
    Properties p = new Properties();
    p.load(new ByteArrayInputStream(text));
    return p;
  }

  private static Path uselogPath() {
    return Paths.get(HibernateFactory.getDataDirectory(), USELOG_FILE);
  }

  /**
   * Adds a line to the use log in the data directory.
   */
  public static void appendUselog(String line) {
    try {
      // CREATE together with APPEND makes the file on first use and adds to its end afterwards.
      Files.write(uselogPath(), (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
          StandardOpenOption.APPEND);
    } catch (IOException e) {
      GyzrLogger.getLogger(GIUtilities.class).warn("Cannot write the use log: " + e.getMessage());
    }
  }

  /**
   * Sends the use log to the server and empties it.
   */
  public static void sendUselog() throws GlobalyzerAPIException {
    Path log = uselogPath();
    try {
      if (Files.exists(log) && Files.size(log) > 0) {
        serverRequest("/uselog", Files.readAllBytes(log));
        // The log is emptied only after the server answers 200. On failure, it is kept for the
        // next attempt.
        Files.write(log, new byte[0]);
      }
    } catch (IOException e) {
      throw new GlobalyzerAPIException("Sending the use log failed: " + e.getMessage());
    }
  }

  /**
   * Splits one CSV line, with quoted fields and doubled quotes inside them.
   */
  public static List<String> parseCsvLine(String line) {
    List<String> fields = new ArrayList<String>();
    StringBuilder field = new StringBuilder();
    boolean quoted = false;
    for (int i = 0; i < line.length(); i++) {
      char ch = line.charAt(i);
      // Inside quotes, a doubled quote gives one quote: "a ""b""",c -> [a "b", c]. Other quotes
      // are dropped and toggle quoting.
      if (quoted && ch == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
        field.append(ch);
        i++;
      } else if (ch == '"') {
        quoted = !quoted;
      } else if (ch == ',' && !quoted) {
        fields.add(field.toString());
        field.setLength(0);
      } else {
        field.append(ch);
      }
    }
    // The last field is always added, so "" gives one empty field and "a," gives ["a", ""].
    fields.add(field.toString());
    return fields;
  }

  /**
   * The path prefix of a scan's prediction reports in the machine-learning folder.
   */
  public static String generatePredictionReportPrefix(String mlPath, String scanName) {
    // The scan name is joined unchanged with '/', as in the other ML file names.
    return mlPath + "/" + scanName + "_predictions";
  }

  public static String generateGBMFilePath(String mlPath, String scanName) {
    return mlPath + "/" + scanName + "_model.gbm";
  }

  public static String generateWordFilePath(String mlPath, String scanName) {
    return mlPath + "/" + scanName + "_words.txt";
  }
}
