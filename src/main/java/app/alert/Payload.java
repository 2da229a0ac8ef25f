/*
 * Immutable value for one alert: overlay title and body, notification id, display title and
 * priority label. Equality, hashing and the text form use all five fields in that order.
 */
package app.alert;

public final class Payload {

  public final String alertTitle;
  public final String alertBody;
  public final int notificationId;
  public final String displayTitle;
  public final String prioLabel;

  public Payload(
      String alertTitle,
      String alertBody,
      int notificationId,
      String displayTitle,
      String prioLabel
  ) {
    this.alertTitle = alertTitle;
    this.alertBody = alertBody;
    this.notificationId = notificationId;
    this.displayTitle = displayTitle;
    this.prioLabel = prioLabel;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Payload)) {
      return false;
    }
    Payload other = (Payload) o;
    // All four strings are dereferenced here and in hashCode, so both expect them to be non-null.
    return alertTitle.equals(other.alertTitle)
        && alertBody.equals(other.alertBody)
        && notificationId == other.notificationId
        && displayTitle.equals(other.displayTitle)
        && prioLabel.equals(other.prioLabel);
  }

  @Override
  public final int hashCode() {
    // Folds the fields in equals order with the usual 31 multiplier, so equal payloads hash alike.
    // A title hash h1 and body hash h2 give (h2 + 31*h1) * 31 before the id is added.
    int result = alertTitle.hashCode() * 31;
    result = (alertBody.hashCode() + result) * 31;
    result = (Integer.hashCode(notificationId) + result) * 31;
    result = (displayTitle.hashCode() + result) * 31;
    return prioLabel.hashCode() + result;
  }

  @Override
  public final String toString() {
    return new StringBuilder("Payload(alertTitle=").append(alertTitle)
        .append(", alertBody=").append(alertBody)
        .append(", notificationId=").append(notificationId)
        .append(", displayTitle=").append(displayTitle)
        .append(", prioLabel=").append(prioLabel)
        .append(")")
        .toString();
  }
}
