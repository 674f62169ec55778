/* Stand-in for the host's SDK: only the members that the Groovy plug-in calls. */
package org.zeroturnaround.javarebel;

public interface Plugin {
  void preinit();

  boolean checkDependencies(ClassLoader cl, ClassResourceSource crs);

  String getId();

  String getName();

  String getDescription();

  String getAuthor();

  String getWebsite();
}
