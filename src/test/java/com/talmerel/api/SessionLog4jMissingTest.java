package com.talmerel.api;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * A log4j folder without log4j2.xml is refused, not dropped; its own JVM, since the session is set
 * once.
 */
class SessionLog4jMissingTest {

  @Test
  void missingLog4jFileIsRefused() throws Exception {
    Path dir = TestSupport.scratch();
    // The fourth argument names the log4j folder. The empty scratch folder makes the call fail
    // instead of going on without logging settings.
    GlobalyzerAPIException e = assertThrows(GlobalyzerAPIException.class, () -> GlobalyzerAPI.setSessionSettings(
        dir.resolve("data").toString(), null, null, dir.toString(), true, null, null));
    assertTrue(e.getMessage().contains("log4jproperties File Not Found"));
  }
}
