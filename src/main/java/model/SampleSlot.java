package model;

import plugin.Annotation;

/**
 * One layer of a kit row: the sample it plays, or null when the layer is empty.
 */
public class SampleSlot {
    public Annotation annotation;
}
