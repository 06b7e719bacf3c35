/* Stand-in for TeamCity's open API: only the members that the solstaRunner plug-in and its host example call. */
package jetbrains.buildServer.messages;

import java.util.Date;

/** One build log message. */
public class BuildMessage1 {
  private final Status status;
  private final Object value;

  public BuildMessage1(String sourceId, String typeId, Status status, Date timestamp, Object value) {
    this.status = status;
    this.value = value;
  }

  public Status getStatus() { return status; }
  public Object getValue() { return value; }
}
