package textComponent.log;

/**
 * What the component traces through DebugTracer.
 */
public interface TraceInterface {
  public void trace(int level, String module, String func, String info);

  public void trace(Throwable exp);
}
