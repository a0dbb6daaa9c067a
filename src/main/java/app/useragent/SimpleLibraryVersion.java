/*
 * Holds a library name and a version string in public final fields that only the constructor sets.
 */
package app.useragent;

/** A library's name and version number. */
public class SimpleLibraryVersion extends LibraryVersion {
  public final String libraryName;
  public final String version;

  public SimpleLibraryVersion(String libraryName, String version) {
    this.libraryName = libraryName;
    this.version = version;
  }
}
