/*
 * Holds one chat entry: its text, the sender's display name, and its direction, Inbox or Outbox.
 */
package gpp.remote.viewer.core.models;

public class Message {

    public String text;
    public String name;

    public static enum Type {
        Inbox,
        Outbox
    }

    Type type = null;

    public Message(String text, String name, Type type) {
        this.text = text;
        this.name = name;
        this.type = type;
    }

    public String getMessage() {
        return text;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }
}
