/*
 * Declares one call that builds a component object from what a container holds.
 */
package app.component;

/** Creates a component from the ones a container holds. */
public interface ComponentFactory {
  Object create(ComponentContainer container);
}
