package app.handlers;

/** Marks the handler role that resolves suggested stream specs for a camera session. */
public interface ConfigResolver {
}
