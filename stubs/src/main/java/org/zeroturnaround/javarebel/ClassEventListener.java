/* Stand-in for the host's SDK: only the members that the Groovy plug-in calls. */
package org.zeroturnaround.javarebel;

public interface ClassEventListener {
  int TYPE_RELOADED = 1;
  int PRIORITY_DEFAULT = 1000000;

  void onClassEvent(int eventType, Class<?> klass) throws Exception;

  /** Listeners with a higher priority are told first. */
  int priority();
}
