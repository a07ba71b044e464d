/*
 * Formats trace records and writes them either to System.out or to log files that roll over by
 * size. Each trace call checks enableDebug and traceLevel, builds one line in the shared
 * traceBuffer (thread, time, level, module, function, info, split by '|') and hands it to
 * printLogUseTraceBuffer. In file mode, checkFileSize opens a new file when none is open or when
 * the record would pass the limit. Public methods are synchronized on the instance, which guards
 * the shared buffer, calendar, writer and size counter. Write failures are reported through
 * DebugTracer unless this object is the current tracer.
 */
package textComponent.log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DefaultTraceImp implements TraceInterface {

  public static final int DEBUG_LEVEL = 1;
  public static final int INFO_LEVEL = 2;
  public static final int WARNING_LEVEL = 3;
  public static final int ERROR_LEVEL = 4;
  /**
   * Records whose level is below this value are dropped; the DEBUG default keeps all four levels.
   */
  private int traceLevel = DEBUG_LEVEL;
  /**是否日志有效,默认有效*/
  private boolean enableDebug = true;
  /**
   * Determine whether the debug message to be output on the screen(System.out),
   * or to a file in the log directory.
   * Default is to a file.
   */
  private boolean screenMode = false;
  /**
   * 每次trace结束自动flush彻底清缓存
   */
  private boolean autoFlush = true;

  private String filePrefix = "TextComponentTrace_";
  private File directory = new File("c:\\");
  /**
   * Null until the first write in file mode or until setScreenMode(true).
   */
  private PrintWriter currentWriter;
  // The log file name is fixed before the file size exceeds 5M
  private String currentFilePrefix;
  /** The serial number of the same prefix */
  private int serialNumber;

  /** Limit the log file size to 5M */
  private int fileSizeLimit = 5 * 1024 * 1024;
  
  /**
   * Counts the characters of records in the current file, not bytes, and stack traces add 0, so a
   * file can grow past the limit. Example: with 5,242,800 counted, a 100-character record gives
   * 5,242,900 > 5,242,880, so a new file opens and the count restarts at 100.
   */
  private long fileSize = 0L;

  /**
   * Reused by every call and emptied after each write or failure, so only one record is ever in
   * it.
   */
  StringBuffer traceBuffer = new StringBuffer(1024);
  private Calendar cal = GregorianCalendar.getInstance();
  /**
   * The time stamp has second resolution and no colons, so it can be used in a file name.
   */
  private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH#mm#ss");

  public synchronized void trace(int level, String module, String func,
      String info) {
    // Null module, function or info is written as a single space, which keeps the '|' field count
    // fixed.
    if (enableDebug && level >= traceLevel) {
      printPrefix(traceBuffer);
      traceBuffer.append('|').append(getLevelInfo(level));
      traceBuffer.append('|').append(module == null ? " " : module);
      traceBuffer.append('|').append(func == null ? " " : func);
      traceBuffer.append('|').append(info == null ? " " : info);
      try {
        printLogUseTraceBuffer();
      } catch (IOException ex) {
        // Clears the failed record so that it is not prefixed to the next one.
        traceBuffer.delete(0, traceBuffer.length());
        // traced by this object the failure would fail again, without end
        if (DebugTracer.getTraceObj() != this)
          DebugTracer.trace(ex);
      }
    }
  }

  public synchronized void trace(Throwable exp) {
    if (enableDebug && ERROR_LEVEL >= traceLevel) {
      // The message goes out first as an ERROR line; a null message prints as a space.
      traceError(exp.getMessage());
      try {
        printLogUseStackTrace(exp);
      } catch (IOException ex) {
        if (DebugTracer.getTraceObj() != this)
          DebugTracer.trace(ex);
      }
    }
  }
  
  
  public synchronized void traceDebug(String info) {
    trace(DEBUG_LEVEL, " ", " ", info);
  }

  public synchronized void traceError(String info) {
    trace(ERROR_LEVEL, " ", " ", info);
  }

  public synchronized void traceInfo(String info) {
    trace(INFO_LEVEL, " ", " ", info);
  }

  public synchronized void traceWarning(String info) {
    trace(WARNING_LEVEL, " ", " ", info);
  }

  /**
   * The fields are not zero-padded, so 09:05:03 appears as 9:5:3.
   */
  private void printPrefix(StringBuffer buf) {
    buf.append('[');
    buf.append(Thread.currentThread().getName());
    buf.append(']');

    cal.setTimeInMillis(System.currentTimeMillis());
    buf.append(cal.get(Calendar.MONTH) + 1); //January is 0
    buf.append('-');
    buf.append(cal.get(Calendar.DAY_OF_MONTH));
    buf.append('-');
    buf.append(cal.get(Calendar.YEAR));
    buf.append(' ');
    buf.append(cal.get(Calendar.HOUR_OF_DAY));
    buf.append(':');
    buf.append(cal.get(Calendar.MINUTE));
    buf.append(':');
    buf.append(cal.get(Calendar.SECOND));
  }

  /**
   * Only WARNING and ERROR get a label; DEBUG, INFO and unknown levels give a blank.
   */
  private static String getLevelInfo(int level) {
    String val = " ";
    switch (level) {
      case DEBUG_LEVEL:
        break;
      case INFO_LEVEL:
        break;
      case WARNING_LEVEL:
        val = "WARNING";
        break;
      case ERROR_LEVEL:
        val = "ERROR";
        break;
    }

    return val;
  }

  /**
   * The name is directory + prefix + time stamp. A second name within the same second gets "_1",
   * then "_2", and currentFilePrefix keeps the name without that suffix for the comparison.
   */
  private String getLogFileName() {
    StringBuffer fileName = new StringBuffer();
    fileName.append(this.directory.getAbsoluteFile()).append("/");
    fileName.append(this.filePrefix);
    fileName.append(format.format(new Date()));

    if (fileName.toString().equals(currentFilePrefix)) {
      serialNumber++;
      fileName.append('_').append(serialNumber);
    } else {
      currentFilePrefix = fileName.toString();
      serialNumber = 0;
    }
    fileName.append(".txt");

    return fileName.toString();
  }

  /**
   * The new directory is used only when the next file opens; an open writer keeps writing to the
   * old file.
   */
  public synchronized void setLogFileDirectory(String directory) {
    File dirObj = new File(directory);
    if (! (dirObj.exists() || dirObj.mkdirs())) {
      RuntimeException rte = new IllegalArgumentException("directory is inValid");
      DebugTracer.trace(rte);
      throw rte;
    }
    this.directory = dirObj;
  }

  // A record is assembled in traceBuffer first and written in one call,
  // so one log record is not scattered in the file.
  private void printLogUseTraceBuffer() throws IOException {
    // Screen mode skips size accounting and relies on setScreenMode(true) having created the
    // writer.
    if (!screenMode) {
      checkFileSize(traceBuffer.length());
    }
    currentWriter.println(traceBuffer);
    traceBuffer.delete(0, traceBuffer.length());
    if (autoFlush) {
      currentWriter.flush();
    }
  }

  private void printLogUseStackTrace(Throwable exp) throws IOException {
    if (!screenMode) {
      // Length 0 only makes sure a file is open and adds nothing to the count.
      checkFileSize(0);
    }
    exp.printStackTrace(currentWriter);
    if (autoFlush) {
      currentWriter.flush();
    }
  }

  private void checkFileSize(int length) throws IOException {
    if (currentWriter != null && fileSize + length <= fileSizeLimit) {
      fileSize += length;
    } else {
      this.closeOutputWriter();
      // FileWriter without append replaces any existing file with the same name.
      currentWriter = new PrintWriter(new FileWriter(getLogFileName()));
      fileSize = length;
    }
  }

  public synchronized boolean isEnableDebug() {
    return enableDebug;
  }

  public synchronized boolean isScreenMode() {
    return screenMode;
  }

  public synchronized void setEnableDebug(boolean enabledDebug) {
    this.enableDebug = enabledDebug;
  }

  public synchronized void setScreenMode(boolean b) {
    // This runs before screenMode changes, so a file writer is closed, while System.out is only
    // flushed.
    closeOutputWriter();
    if (b) {
      // closeOutputWriter leaves System.out open.
      currentWriter = new PrintWriter(System.out, true);
    } else {
      // A null writer makes the next file-mode record open a new file and reset fileSize.
      currentWriter = null;
    }
    this.screenMode = b;
  }

  public synchronized void closeOutputWriter() {
    if (currentWriter != null) {
      currentWriter.flush();
      // System.out is left open so other code can keep printing.
      if (!screenMode)
        currentWriter.close();
      currentWriter = null;
    }
  }

  public synchronized int getTraceLevel() {
    return traceLevel;
  }

  /**
   * Accepts only the four level constants; any other value is traced and rejected.
   */
  public synchronized void setTraceLevel(int traceLevel) {
    switch (traceLevel) {
      case DEBUG_LEVEL:
        break;
      case INFO_LEVEL:
        break;
      case WARNING_LEVEL:
        break;
      case ERROR_LEVEL:
        break;
      default:
        RuntimeException rte = new IllegalArgumentException(
                "traceLevel is inValid");
        DebugTracer.trace(rte);
        throw rte;
    }
    this.traceLevel = traceLevel;
  }

  public synchronized boolean isAutoFlush() {
    return autoFlush;
  }

  /**
   * When false, output stays buffered until closeOutputWriter or a file rollover flushes it.
   */
  public synchronized void setAutoFlush(boolean autoFlush) {
    this.autoFlush = autoFlush;
  }
}
