/* Stand-in for the host's SDK: only the members that the Groovy plug-in calls. */
package org.zeroturnaround.javarebel;

public interface Reloader {
  void addClassReloadListener(ClassEventListener listener);

  /** The listener is told of reloads of klass and of its superclasses and interfaces, with klass. */
  void addHierarchyReloadListener(Class<?> klass, ClassEventListener listener);

  /** Reloads klass now where its class file changed since it was loaded. */
  void checkAndReload(Class<?> klass);
}
