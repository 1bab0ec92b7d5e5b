/*
 * Harmonic enhancer set up with amount 30, a 1200 to 9000 filter range and filter mode 2; each new
 * Tune value is passed to the filter's band index.
 */
package dsp.enhancer;

public class Exciter extends HarmonicEnhancer{
	private int crossover = -128;

	public Exciter() {
		super(30, 1200, 9000);
		label = "Exciter";
		primaryLabel = "Tune:HP";
		primaryShortLabel = "Tune:HP";

		filter.setMode(2);

		// For example, band index 60 gives (60-50)*2.5 = 25, and the cast drops any fraction.
		crossover = (int)((filter.getBandIndex()-50)*2.5f);
	}
	@Override
	public void onPrimaryReset() {crossover = -128;}

	@Override
	public int getPrimaryValue() {
		return crossover;
	}

	@Override
	public void setValue(int i) {
		if(i==crossover)
			return;
		crossover = i;
		filter.setBandIndex(i);
	}
}
