/* Stand-in for the host's SDK: only the members that the Groovy plug-in calls. */
package org.zeroturnaround.javarebel;

import hoststub.HostAgent;

public class IntegrationFactory {
  public static Integration getInstance() {
    return HostAgent.HOST;
  }
}
