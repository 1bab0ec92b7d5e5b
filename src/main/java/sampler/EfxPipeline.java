/*
 * Plays one sample buffer through a renderer and then a stereo balance stage: process renders the
 * block and balances it in place. init must run first to create both stages. play ignores null and
 * passes the enabled flag on as the voice's normalize setting.
 */
package sampler;

import audio.dsp.StereoBalance;

public class EfxPipeline
{
	SampleVoice renderer;
	public StereoBalance postFilter;
	public boolean enabled = false;
	
	public void process(float[][] out, int len)
	{
		renderer.render(out, len);
		
		postFilter.applyBalance(out, len);
	}
	
	public void init()
	{
		this.renderer = new SampleVoice();
		
		this.postFilter = new StereoBalance();
	}
	
	public boolean isPlaying()
	{
		return renderer.hasMoreData();
	}
	
	public void play(SampleBuffer src)
	{
		if(src == null) return;
		
		Voice2 voice = new Voice2();
		voice.sample = src;
		voice.normalize = enabled;
		
		renderer.start(voice, false, 1.0f);
	}
	
	public void stop()
	{
		if(renderer.hasMoreData())
		{
			renderer.recycle();
		}
	}
}
