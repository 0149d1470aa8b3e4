package com.talmerel.scanner.util;

/**
 * Keeps a reserve of memory that is freed when memory runs out, so an out-of-memory report can
 * still be made.
 */
public class MemoryWarningSystem {

  private static final MemoryWarningSystem INSTANCE = new MemoryWarningSystem();

  /**
   * One MiB held only so it can be let go when memory runs out.
   */
  private byte[] m_hedgeData = new byte[1024 * 1024];

  private MemoryWarningSystem() {
  }

  public static MemoryWarningSystem getInstance() {
    return INSTANCE;
  }

  /**
   * Nothing allocates the reserve again, so it is given up once.
   */
  public synchronized void freeHedgeData() {
    m_hedgeData = null;
  }
}
