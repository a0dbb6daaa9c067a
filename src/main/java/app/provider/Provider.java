package app.provider;

public interface Provider<T> {

  /** Returns the value of the object. */
  T get();
}
