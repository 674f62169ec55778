/* Stand-in for the host's SDK: only the members that the Groovy plug-in calls. */
package org.zeroturnaround.javarebel.integration.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class ClassLoaderLocalUtil {
  private static final Map<ClassLoader, List<Object>> bound = new WeakHashMap<ClassLoader, List<Object>>();

  /** Keeps value reachable as long as loader is, and returns it. */
  public static synchronized <T> T bind(T value, ClassLoader loader) {
    List<Object> values = bound.get(loader);
    if (values == null) {
      bound.put(loader, values = new ArrayList<Object>());
    }
    values.add(value);
    return value;
  }
}
