package gpp.remote.viewer.core.models;

/**
 * A service a host offers; the host's "services" JSON array holds these names.
 */
public enum Service {
    Desktop,
    FileManager,
    WebCam,
    Processes,
    Voice,
    Media,
    Messenger,
    Power,
    Terminal
}
