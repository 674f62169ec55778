/* Stand-in for the host's SDK: only the members that the Groovy plug-in calls. */
package org.zeroturnaround.javarebel;

public interface Integration {
  /** Applies the processor to the named class where it is defined by cl or a child of cl. */
  void addIntegrationProcessor(ClassLoader cl, String className, ClassBytecodeProcessor processor);

  /** Applies the processor to every class that has a class loader. */
  void addIntegrationProcessor(ClassBytecodeProcessor processor);
}
