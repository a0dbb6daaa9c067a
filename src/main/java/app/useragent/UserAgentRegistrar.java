package app.useragent;

import app.component.ComponentContainer;
import app.component.ComponentFactory;

/**
 * A {@link ComponentFactory} that creates a {@link UserAgentPublisher}.
 *
 * <p>The user agent publisher is initialized with the library versions from the container and
 * the global library version registrar.
 */
public final class UserAgentRegistrar implements ComponentFactory {
  /**
   * Has no fields, so this single shared instance serves every container.
   */
  public static final UserAgentRegistrar INSTANCE = new UserAgentRegistrar();

  @Override
  public Object create(ComponentContainer container) {
    // Versions come from the container, and the global registrar is passed along unchanged.
    return new UserAgentPublisher(
        container.get(LibraryVersion.class), GlobalLibraryVersionRegistrar.getInstance());
  }
}
