package app.useragent;

/**
 * A publisher that provides data to others.
 */
public interface Publisher {}
