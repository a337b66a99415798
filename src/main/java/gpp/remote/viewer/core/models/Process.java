package gpp.remote.viewer.core.models;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * A process running on the host. Two entries are the same process when name and path match.
 */
public class Process {
    @SerializedName("name")
    private String mName;

    @SerializedName("path")
    private String mPath;

    public String getName() {
        return mName;
    }

    public String getPath() {
        return mPath;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Process)) return false;
        Process other = (Process) o;
        return Objects.equals(mName, other.mName) && Objects.equals(mPath, other.mPath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mName, mPath);
    }
}
