/*
 * Joins a set of library versions into a single user-agent string once, in the constructor, and
 * keeps that string together with the global registrar.
 */
package app.useragent;

import java.util.Iterator;
import java.util.Set;

/**
 * A Publisher that publishes the supplied libraries' versions.
 */
public class UserAgentPublisher implements Publisher {
  public final GlobalLibraryVersionRegistrar libraryVersionRegistrar;
  public final String userAgent;

  public static String buildUserAgent(Set<LibraryVersion> versions) {
    StringBuilder userAgent = new StringBuilder();

    // Each pair is written as name/version, with a single space between pairs and none after the
    // last, in the set's iteration order; {a 1, b 2} gives "a/1 b/2", and an empty set gives "".
    // Each element is cast to SimpleLibraryVersion, so any other subclass throws
    // ClassCastException.
    for (Iterator<LibraryVersion> iterator = versions.iterator(); iterator.hasNext(); ) {
      LibraryVersion libraryVersion = iterator.next();

      userAgent
          .append(((SimpleLibraryVersion) libraryVersion).libraryName)
          .append('/')
          .append(((SimpleLibraryVersion) libraryVersion).version);
      if (iterator.hasNext()) {
        userAgent.append(' ');
      }
    }

    return userAgent.toString();
  }

  public UserAgentPublisher(
      Set<LibraryVersion> libraryVersions, GlobalLibraryVersionRegistrar globalVersionRegistrar) {
    this.userAgent = buildUserAgent(libraryVersions);
    this.libraryVersionRegistrar = globalVersionRegistrar;
  }
}
