package app.options;

/** The options an app instance is configured with. */
public class Options {}
