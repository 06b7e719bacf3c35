/* Stand-in for TeamCity's open API: only the members that the solstaRunner plug-in and its host example call. */
package jetbrains.buildServer.serverSide;

/** One setting that failed the check, with the message shown beside it. */
public class InvalidProperty {
  private final String propertyName;
  private final String invalidReason;

  public InvalidProperty(String propertyName, String invalidReason) {
    this.propertyName = propertyName;
    this.invalidReason = invalidReason;
  }

  public String getPropertyName() { return propertyName; }
  public String getInvalidReason() { return invalidReason; }
}
