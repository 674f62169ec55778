/* Stand-in for the host's SDK: only the members that the Groovy plug-in calls. */
package org.zeroturnaround.javarebel.integration.generic;

import org.zeroturnaround.javarebel.ClassEventListener;

public abstract class ClassEventListenerAdapter implements ClassEventListener {
  public void onClassEvent(int eventType, Class<?> klass) throws Exception {
  }

  public int priority() {
    return PRIORITY_DEFAULT;
  }
}
