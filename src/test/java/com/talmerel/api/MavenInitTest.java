/*
 * Checks the Maven initialisation end to end against a local rule server started in a scratch
 * folder. The first call is expected to copy the bundled resources into the install folder without
 * overwriting a config already there, point the log at the data folder, create a file database,
 * sign in and store the scan settings. A second call with another data folder, no install folder
 * and other settings is expected to leave the first session in place.
 */
package com.talmerel.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmerel.database.hibernate.util.HibernateFactory;
import com.talmerel.database.hibernate.util.MasterDao;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * Initialisation for a Maven plugin from the resources bundled in the jar.
 */
class MavenInitTest {

  @Test
  void initializationCopiesTheResourcesSetsTheSessionAndSignsIn() throws Exception {
    Path dir = TestSupport.scratch();
    String url = TestSupport.startServer(dir);
    Path install = dir.resolve("install");
    // The bundled config is written out first with a marker appended, so the assertion below can
    // tell that initialisation kept the existing file instead of copying over it.
    String cfg = new String(getClass().getResourceAsStream("/globalyzer.cfg.xml").readAllBytes());
    TestSupport.write(install.resolve("globalyzer.cfg.xml"), cfg + "<!-- kept -->");

    GlobalyzerAPI.initializeGlobalyzerForMaven(GlobalyzerAPI.class, dir.toString(), install.toString(), true, false,
        "10", true, url, TestSupport.USER, TestSupport.PASSWORD);

    assertTrue(Files.readString(install.resolve("globalyzer.cfg.xml")).endsWith("<!-- kept -->"));
    String log4j = Files.readString(install.resolve("log4j2.xml"));
    // The copied log4j2.xml must name the log file under the data folder, and no DBLOC token may
    // remain in it.
    assertTrue(log4j.contains(dir + "/log/talmerel.log") && !log4j.contains("DBLOC"), log4j);
    assertTrue(Files.size(install.resolve("data/dict/talmerel-dictionary")) > 0);
    assertTrue(Files.exists(dir.resolve("master.mv.db")));
    assertTrue(Files.readString(dir.resolve("log/talmerel.log")).contains("successfully logged in"));
    // 1.0.0 is the version the rule server sends back at sign-in.
    assertEquals("1.0.0", GlobalyzerAPI.getServerVersion());
    assertTrue(MasterDao.getInstance().getConfigValueBoolean("enhancedScanning", false));
    assertEquals(10, MasterDao.getInstance().getConfigValueInt("scanTimeoutSec", 0));

    // The second call asks for data folder other, timeout 20 and no install folder, yet the data
    // directory and the stored timeout of 10 are expected to stay from the first call, since the
    // session is set only once per JVM.
    Path other = TestSupport.scratch();
    GlobalyzerAPI.initializeGlobalyzerForMaven(GlobalyzerAPI.class, other.toString(), null, true, false, "20", false,
        url, TestSupport.USER, TestSupport.PASSWORD);
    assertFalse(Files.exists(other.resolve("install")));
    assertEquals(dir.toString(), HibernateFactory.getDataDirectory());
    assertEquals(10, MasterDao.getInstance().getConfigValueInt("scanTimeoutSec", 0));
  }
}
