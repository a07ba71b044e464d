package textComponent.log;

/**
 * Holds the one trace object that the whole component writes to.
 */
public class DebugTracer {

  private static TraceInterface traceObj = new DefaultTraceImp();

  public static TraceInterface getTraceObj() {
    return traceObj;
  }

  public static void trace(Throwable exp) {
    traceObj.trace(exp);
  }
}
