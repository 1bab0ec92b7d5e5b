package model;

/**
 * Content of a sample channel (type 1): its kit.
 */
public class SampleChannelContent {
    public Kit kit;

    public SampleChannelContent(Kit kit) {
        this.kit = kit;
    }
}
