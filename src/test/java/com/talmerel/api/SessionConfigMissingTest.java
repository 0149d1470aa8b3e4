package com.talmerel.api;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * A configuration folder without globalyzer.cfg.xml is refused; its own JVM, since the session is
 * set once.
 */
class SessionConfigMissingTest {

  @Test
  void missingConfigFileIsRefused() throws Exception {
    Path dir = TestSupport.scratch();
    // The third argument names the configuration folder. The scratch folder is empty, so
    // globalyzer.cfg.xml isn't there.
    GlobalyzerAPIException e = assertThrows(GlobalyzerAPIException.class, () -> GlobalyzerAPI.setSessionSettings(
        dir.toString(), null, dir.toString(), null, false, null, null));
    assertTrue(e.getMessage().contains("Configuration File Not Found"));
  }
}
