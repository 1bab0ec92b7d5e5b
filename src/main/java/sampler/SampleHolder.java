/*
 * Owner of a pooled sample: SamplePool reads its sample info and notifies it when that sample is
 * reloaded.
 */
package sampler;

import plugin.Annotation;

public interface SampleHolder {
    public void onSampleLoaded(SampleBuffer sample, Annotation info);

    public Annotation getSampleInfo();
}
