package app.component;

import java.util.Set;

/** Hands out the components registered for a type. */
public interface ComponentContainer {
  <T> Set<T> get(Class<T> type);
}
