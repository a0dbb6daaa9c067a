package app.useragent;

/** A data class that represents a library's name and version number. */
public abstract class LibraryVersion {}
