/*
 * Keeps a single lazily created, process-wide registry holding a set of library versions.
 */
package app.useragent;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Global registry for libraries versions. */
public class GlobalLibraryVersionRegistrar {

  public static volatile GlobalLibraryVersionRegistrar instance;
  public final Set<LibraryVersion> libraryVersions = new HashSet<>();

  public static GlobalLibraryVersionRegistrar getInstance() {
    // This is double-checked locking: the volatile field is read without a lock, and only when it
    // is null is it read again under the class lock, so two racing callers still create only one
    // instance.
    GlobalLibraryVersionRegistrar localInstance = instance;
    if (localInstance == null) {
      synchronized (GlobalLibraryVersionRegistrar.class) {
        localInstance = instance;
        if (localInstance == null) {
          instance = localInstance = new GlobalLibraryVersionRegistrar();
        }
      }
    }
    return localInstance;
  }

  public Set<LibraryVersion> getLibraryVersions() {
    synchronized (libraryVersions) {
      // The view returned is read-only but live, so later changes to the set show through it; the
      // lock covers only creating the view.
      return Collections.unmodifiableSet(libraryVersions);
    }
  }
}
