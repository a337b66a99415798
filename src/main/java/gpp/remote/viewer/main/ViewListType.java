package gpp.remote.viewer.main;

/**
 * How the host list shows its items. HostListFragment stores the constant's name in the
 * preferences, so the names must stay as they are.
 */
public enum ViewListType {
    ITEMS_VIEW_GRID,
    ITEMS_VIEW_STREAM
}
