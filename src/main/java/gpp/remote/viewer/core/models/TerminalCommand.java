package gpp.remote.viewer.core.models;

import com.google.gson.annotations.SerializedName;

/**
 * A terminal command the user saved on the hub, under a name of their own.
 */
public class TerminalCommand {
    @SerializedName("command_id")
    private int mCommandId;

    @SerializedName("name")
    private String mName;

    @SerializedName("command")
    private String mCommand;

    public int getCommandId() {
        return mCommandId;
    }

    public String getCommand() {
        return mCommand;
    }

    /**
     * The name the user saved the command under.
     */
    public String getDescription() {
        return mName;
    }
}
