/* Stand-in for the host's SDK: only the members that the Groovy plug-in calls. */
package org.zeroturnaround.javarebel;

/** Prints to standard output, each {} of a message filled from the next argument. */
public class Logger {
  private final String name;

  Logger(String name) {
    this.name = name;
  }

  public void trace(String message, Object... args) {
    print("TRACE", message, args);
  }

  public void info(String message) {
    print("INFO", message);
  }

  /** A plain form for injected code, which javassist compiles without varargs. */
  public void info(String message, Object arg) {
    print("INFO", message, arg);
  }

  public void warn(String message) {
    print("WARN", message);
  }

  public void echoPrefix(String message) {
    print("ERROR", message);
  }

  public void errorEcho(Throwable t) {
    print("ERROR", String.valueOf(t));
    t.printStackTrace(System.out);
  }

  private void print(String level, String message, Object... args) {
    StringBuilder sb = new StringBuilder();
    int from = 0;
    for (Object arg : args) {
      int at = message.indexOf("{}", from);
      if (at < 0) break;
      sb.append(message, from, at).append(arg);
      from = at + 2;
    }
    System.out.println("[" + name + "] " + level + " " + sb.append(message.substring(from)));
  }
}
