package model;

/**
 * A channel of the current song. Type 1 channels hold a SampleChannelContent.
 */
public class Channel {
    public int type;
    public Object content;

    public Channel(int type, Object content) {
        this.type = type;
        this.content = content;
    }
}
