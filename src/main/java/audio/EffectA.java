package audio;

/**
 * Shared effect setting: the low-power mode sets singleMode.
 */
public final class EffectA {
	public static boolean singleMode = false;

	private EffectA() {
	}
}
