package com.talmerel.api;

import com.talmerel.database.hibernate.util.ScanResultType;
import com.talmerel.scanner.investigator.ScanExecutor;
import com.talmerel.scanner.util.GObservable;
import com.talmerel.scanner.util.GObservable.GObservableReportStatus;
import com.talmerel.scanner.util.GyzrLogger;
import com.talmerel.scanner.util.MemoryWarningSystem;

import java.io.PrintStream;
import java.util.Observable;
import java.util.Observer;

/**
 * Singleton observer that turns scan progress events into console output and per-result-type error
 * and warning tallies.
 */
public class APIController implements Observer {

	private int m_currentResultTypeIdx = -1;
	/**
	 * Both arrays hold one slot per ScanResultType value and are indexed by
	 * m_currentResultTypeIdx.
	 */
	private int[] m_errorCount = new int[ScanResultType.values().length];
	private int[] m_warningCount = new int[ScanResultType.values().length];
	private int m_scannedFilesCount = 0;
	
	private boolean useVerbose = false;

	private ScanExecutor m_scanExecutor = null;
	
	private static final APIController API_CONTROLLER = new APIController();
	
	public static APIController getInstance() 
	{ 
		return API_CONTROLLER; 
	}
	
	private APIController() {
	}

	@Override
	public void update(Observable obs, Object obj) {
		GObservable gobs = (GObservable) obs;

		// Hedge memory is released before printing so the message can still be written, and the
		// process then exits without running the later branches.
		if(gobs.getStatus() == GObservableReportStatus.OUT_OF_MEMORY) {
			MemoryWarningSystem.getInstance().freeHedgeData();
			getErr().println(APIMessages.getString("com.talmerel.scanner.api.APIController.OUTOFME_23")); //$NON-NLS-1$
			System.exit(-1);
		}
		if(gobs.getStatus() == GObservableReportStatus.FATAL || gobs.getStatus() == GObservableReportStatus.ERROR) {
			getErr().println(" " + gobs.getMessage()); //$NON-NLS-1$
			if (m_currentResultTypeIdx >= 0 && m_currentResultTypeIdx < m_errorCount.length)
				m_errorCount[m_currentResultTypeIdx]++;
		} else if(gobs.getStatus() == GObservableReportStatus.FINISHED) {
			setFinished();
		} else if(gobs.getStatus() == GObservableReportStatus.WARNING) {
			if (m_currentResultTypeIdx >= 0 && m_currentResultTypeIdx < m_warningCount.length)
				m_warningCount[m_currentResultTypeIdx]++;
		} else if(gobs.getStatus() == GObservableReportStatus.SET_BASE_PATH) {
			setBasePath();
			return;
		} else if(gobs.getStatus() == GObservableReportStatus.SCANNING_FILE) {
			scanningFile(gobs.getMessage());
			return;
		} else if(gobs.getStatus() == GObservableReportStatus.SKIPPING_FILTERED_FILE) {
			skippingFilteredFile(gobs.getMessage());
			return;
		} else if(gobs.getStatus() == GObservableReportStatus.SKIPPING_FILTERED_DIRECTORY) {
			skippingFilteredDirectory(gobs.getMessage());
			return;
		} else if(gobs.getStatus() == GObservableReportStatus.SCAN_RESULT_TYPE) {
			// Later ERROR, FATAL and WARNING events are counted against this index; until a valid
			// one arrives, or if it is out of range, they are not counted. A non-numeric message
			// throws NumberFormatException.
			m_currentResultTypeIdx = Integer.parseInt(gobs.getMessage());
			return;
		} else if(gobs.getStatus() == GObservableReportStatus.RECONCILE_ALL_IMPORT_DATA) {
			return;
		} else if(gobs.getStatus() == GObservableReportStatus.RECONCILE_PROJECT_IMPORT_DATA) {
			return;
		} else if(gobs.getStatus() == GObservableReportStatus.RECONCILE_SCAN_IMPORT_DATA) {
			return;
		} else if(gobs.getStatus() == GObservableReportStatus.OVERWRITE_PROJECT_IMPORT_DATA) {
            Boolean[] data = (Boolean[])gobs.getUserData();
            // The Boolean array is read and written in place. Slot 0 is the output; slot 1, when
            // present and true, asks to overwrite. A one-element array always yields false.
            if(data.length == 1 || data[1] == false) {
                data[0] = false;
                String message = APIMessages.format(APIMessages.getString("com.talmerel.scanner.api.APIController.PROJECT_24"), gobs.getMessage());
    			getOut().println(message);
            }
            else {
                data[0] = true;
                data[1] = true;
                String message = APIMessages.format(APIMessages.getString("com.talmerel.scanner.api.APIController.PROJECT_25"), gobs.getMessage());
    			getOut().println(message);
            }
            return;
		} else if(gobs.getStatus() == GObservableReportStatus.OVERWRITE_SCAN_IMPORT_DATA) {
            String message = APIMessages.format(APIMessages.getString("com.talmerel.scanner.api.APIController.SCAN0AL_25"), gobs.getMessage());
            getOut().println(message);
            return;
		}
		
		// Events that return early above never reach the log or the exit check below; ERROR text
		// is skipped here because it was already printed to the error stream.
		if(gobs.getMessage() != null && gobs.getStatus() != GObservableReportStatus.ERROR) {
			GyzrLogger.getLogger(GlobalyzerAPI.class).info(gobs.getMessage());
		}
		
		// Reached only by ERROR, FATAL, FINISHED, WARNING and unmatched statuses, so one of these
		// may also end the process.
		if(gobs.getExitApp()) {
			System.exit(-1);
		}
	}
	
	public void setExecutor(ScanExecutor exe)
	{
		m_scanExecutor = exe;
	}
	
	private PrintStream getOut()
	{
		// Output goes through the executor's streams once an executor is set, otherwise to the
		// standard console.
		return (m_scanExecutor != null) ? m_scanExecutor.getOut() : System.out;
	}
	
	private PrintStream getErr()
	{
        return (m_scanExecutor != null) ? m_scanExecutor.getErr() : System.err;
	}
	
	/**
	 * Returns the live array, so callers see later updates and any change they make alters the
	 * tally.
	 */
	public int[] getErrorCount()
	{
		return m_errorCount;
	}
	
	public int[] getWarningCount()
	{
		return m_warningCount;
	}
	
	public void setVerbose(boolean state)
	{
		useVerbose = state;
	}
	
	public int getScannedFilesCount()
	{
		return m_scannedFilesCount;
	}
	
	public void resetScannedFilesCount()
	{
		m_scannedFilesCount = 0;
	}
	
	private void setFinished() {

	}

	private void setBasePath() {

	}
	
	private void scanningFile(String fileName) {
		if (useVerbose)
		{
			getOut().println(APIMessages.getString("com.talmerel.scanner.api.APIController.SCANNIN_1") + fileName); //$NON-NLS-1$
		}
		// Counted whether or not verbose output is on.
		m_scannedFilesCount++;
	}
	
	private void skippingFilteredFile(String fileName) {
		if (useVerbose)
		{
			getOut().println(APIMessages.getString("com.talmerel.scanner.api.APIController.SKIPPIN_2") + fileName); //$NON-NLS-1$
		}
	}
	
	private void skippingFilteredDirectory(String fileName) {
		if (useVerbose)
		{
			getOut().println(APIMessages.getString("com.talmerel.scanner.api.APIController.SKIPPIN_3") + fileName); //$NON-NLS-1$
		}
	}
	
}
