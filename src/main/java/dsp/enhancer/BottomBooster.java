/*
 * Harmonic enhancer set up with amount 20, a 15 to 350 filter range and filter mode 1; each new
 * Tune value is stored and passed to the filter's band index.
 */
package dsp.enhancer;

public class BottomBooster extends HarmonicEnhancer{
	private int crossover = -128;

	public BottomBooster() {
		super(20, 15, 350);
		label = "Bottom Booster";
		primaryLabel = "Tune:LP";
		primaryShortLabel = "Tune:LP";

		filter.setMode(1);

		// Taken from the filter's current band index, e.g. band 7 gives (7-2)*4 = 20.
		crossover = (int)((filter.getBandIndex()-2)*4);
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
