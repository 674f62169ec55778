/* Stand-in for the host's SDK: only the members that the Groovy plug-in calls. */
package org.zeroturnaround.javarebel;

public class LoggerFactory {
  public static Logger getLogger(String name) {
    return new Logger(name);
  }

  public static Logger getInstance() {
    return getLogger("host");
  }
}
