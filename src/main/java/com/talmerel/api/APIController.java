/*
 * Receives progress notifications from GObservable subjects and turns them into console output and
 * per-result-type error and warning counts. getInstance lazily loads the configuration and
 * registers the single instance with ExportImportManager. update then routes each notification by
 * status. A SCAN_RESULT_TYPE notification sets the result-type index that later ERROR, FATAL and
 * WARNING notifications are counted against. Output goes to the streams of the executor given to
 * setExecutor, or to System.out and System.err when none is set. Out-of-memory notifications, and
 * notifications that ask for it, end the JVM.
 */
package com.talmerel.api;

import com.talmerel.database.hibernate.util.ExportImportManager;
import com.talmerel.database.hibernate.util.ScanResultType;
import com.talmerel.scanner.investigator.ScanExecutor;
import com.talmerel.scanner.util.GObservable;
import com.talmerel.scanner.util.GObservable.GObservableReportStatus;
import com.talmerel.scanner.util.GyzrConfig;
import com.talmerel.scanner.util.GyzrLogger;
import com.talmerel.scanner.util.MemoryWarningSystem;

import java.io.PrintStream;
import java.util.Observable;
import java.util.Observer;

/**
 * This is the API Controller module (listener in observer design pattern). It
 * listens on-- gets notifications from-- the Observable (observed in observer
 * design pattern) and reports scan progress, warnings and errors.
 */
public class APIController implements Observer {

  private GyzrConfig m_gyzrConfig = null;
  /**
   * Static so the one-time setup in initController runs only once across getInstance calls.
   */
  private static boolean m_initController = false;
  private static boolean m_init = false;

  /**
   * Stays -1 until the first SCAN_RESULT_TYPE notification, so errors and warnings before that are
   * printed or logged but not counted.
   */
  private int m_currentResultTypeIdx = -1;
  /**
   * One slot per ScanResultType value, indexed by the index last sent in a SCAN_RESULT_TYPE
   * message.
   */
  private int[] m_errorCount = new int[ScanResultType.values().length];
  private int[] m_warningCount = new int[ScanResultType.values().length];

  /**
   * Counts SCANNING_FILE notifications; reset only through resetScannedFilesCount.
   */
  private int m_scannedFilesCount = 0;

  private boolean useVerbose = false;
  private ScanExecutor m_scanExecutor = null;

  private APIController() {
    // must be private
  }

  /**
   * The first call loads the configuration and subscribes the instance to ExportImportManager;
   * later calls just return it.
   */
  public static APIController getInstance() {
    if (!m_initController) {
      API_CONTROLLER.initController();
    }
    return API_CONTROLLER;
  }

  private void initController() {
    m_gyzrConfig = GyzrConfig.getInstance();
    m_gyzrConfig.loadConfig();
    ExportImportManager.getInstance().addObserver(this);

    m_scanExecutor = null;
    m_initController = true;
  }

  @Override
  public void update(Observable obs, Object obj) {
    // Only GObservable subjects may notify this observer; any other Observable fails this cast.
    GObservable gobs = (GObservable) obs;

    if (gobs.getStatus() == GObservableReportStatus.OUT_OF_MEMORY) {
      // Frees the memory reserve before printing, so the message can still be written, then exits
      // with -1.
      MemoryWarningSystem.getInstance().freeHedgeData();
      getErr().println(APIMessages.getString("com.talmerel.scanner.api.APIController.OUTOFME_23")); //$NON-NLS-1$
      System.exit(-1);
    }

    // Handle error and warning tracking
    if (gobs.getStatus() == GObservableReportStatus.FATAL || gobs.getStatus() == GObservableReportStatus.ERROR) {
      getErr().println(" " + gobs.getMessage()); //$NON-NLS-1$
      // An index outside the array, such as the initial -1, skips counting but the message is
      // still printed.
      if (m_currentResultTypeIdx >= 0 && m_currentResultTypeIdx < m_errorCount.length) {
        m_errorCount[m_currentResultTypeIdx]++;
      }
    } else if (gobs.getStatus() == GObservableReportStatus.FINISHED) {
      setFinished();
    } else if (gobs.getStatus() == GObservableReportStatus.WARNING) {
      if (m_currentResultTypeIdx >= 0 && m_currentResultTypeIdx < m_warningCount.length) {
        m_warningCount[m_currentResultTypeIdx]++;
      }
    } else if (gobs.getStatus() == GObservableReportStatus.SET_BASE_PATH) {
      setBasePath();
      return;
    } else if (gobs.getStatus() == GObservableReportStatus.SCANNING_FILE) {
      scanningFile(gobs.getMessage());
      return;
    } else if (gobs.getStatus() == GObservableReportStatus.SKIPPING_FILTERED_FILE) {
      skippingFilteredFile(gobs.getMessage());
      return;
    } else if (gobs.getStatus() == GObservableReportStatus.SKIPPING_FILTERED_DIRECTORY) {
      skippingFilteredDirectory(gobs.getMessage());
      return;
    } else if (gobs.getStatus() == GObservableReportStatus.SCAN_RESULT_TYPE) {
      // The message must be the integer text of a result-type index, e.g. "2"; later errors and
      // warnings then go to slot 2.
      m_currentResultTypeIdx = Integer.parseInt(gobs.getMessage());
      return;
    } else if (gobs.getStatus() == GObservableReportStatus.RECONCILE_ALL_IMPORT_DATA) {
      return;
    } else if (gobs.getStatus() == GObservableReportStatus.RECONCILE_PROJECT_IMPORT_DATA) {
      return;
    } else if (gobs.getStatus() == GObservableReportStatus.RECONCILE_SCAN_IMPORT_DATA) {
      return;
    } else if (gobs.getStatus() == GObservableReportStatus.OVERWRITE_PROJECT_IMPORT_DATA) {
      Boolean[] data = (Boolean[]) gobs.getUserData();
      // The user data array is both input and answer. If it has one entry, or its second entry is
      // false, the overwrite is refused by writing false into the first entry. Otherwise both
      // entries are set to true and the overwrite message is printed.
      if (data.length == 1 || !data[1]) {
        data[0] = false;
        String message = APIMessages.format(
            APIMessages.getString("com.talmerel.scanner.api.APIController.PROJECT_24"), gobs.getMessage()); //$NON-NLS-1$
        getOut().println(message);
      } else {
        data[0] = true;
        data[1] = true;
        String message = APIMessages.format(
            APIMessages.getString("com.talmerel.scanner.api.APIController.PROJECT_25"), gobs.getMessage()); //$NON-NLS-1$
        getOut().println(message);
      }
      return;
    } else if (gobs.getStatus() == GObservableReportStatus.OVERWRITE_SCAN_IMPORT_DATA) {
      String message = APIMessages.format(
          APIMessages.getString("com.talmerel.scanner.api.APIController.SCAN0AL_25"), gobs.getMessage()); //$NON-NLS-1$
      getOut().println(message);
      return;
    }
    // Reached only by ERROR, FATAL, FINISHED, WARNING and unmatched statuses; ERROR text is
    // already printed, so it is not logged again.
    if (gobs.getMessage() != null && gobs.getStatus() != GObservableReportStatus.ERROR) {
      GyzrLogger.getLogger(GlobalyzerAPI.class).info(gobs.getMessage());
    }
    // The notifier can request termination for any status that reaches this point.
    if (gobs.getExitApp()) {
      System.exit(-1);
    }
  }

  public void setExecutor(ScanExecutor exe) {
    m_scanExecutor = exe;
  }

  private PrintStream getOut() {
    // Output follows the current executor, so setExecutor must be called before a scan for its
    // output to be redirected.
    return m_scanExecutor != null ? m_scanExecutor.getOut() : System.out;
  }

  private PrintStream getErr() {
    return m_scanExecutor != null ? m_scanExecutor.getErr() : System.err;
  }

  public int[] getErrorCount() {
    // Returns the live counting array, so later notifications keep changing what the caller holds.
    return m_errorCount;
  }

  public int[] getWarningCount() {
    return m_warningCount;
  }

  public void setVerbose(boolean state) {
    useVerbose = state;
  }

  public int getScannedFilesCount() {
    return m_scannedFilesCount;
  }

  public void resetScannedFilesCount() {
    m_scannedFilesCount = 0;
  }

  // Handlers for notifications received in update(Observable, Object)

  private void setFinished() {
  }

  private void setBasePath() {
  }

  private void scanningFile(String fileName) {
    if (useVerbose) {
      getOut().println(APIMessages.getString("com.talmerel.scanner.api.APIController.SCANNIN_1") + fileName); //$NON-NLS-1$
    }

    // Files are counted whether or not verbose output is on.
    m_scannedFilesCount++;
  }

  private void skippingFilteredFile(String fileName) {
    if (useVerbose) {
      getOut()
          .println(APIMessages.getString("com.talmerel.scanner.api.APIController.SKIPPIN_2") + fileName); //$NON-NLS-1$
    }
  }

  private void skippingFilteredDirectory(String fileName) {
    if (useVerbose) {
      getOut()
          .println(APIMessages.getString("com.talmerel.scanner.api.APIController.SKIPPIN_3") + fileName); //$NON-NLS-1$
    }
  }

  /**
   * Created at class initialization. The config load and observer registration are deferred to the
   * first getInstance call.
   */
  private static final APIController API_CONTROLLER = new APIController();
}
