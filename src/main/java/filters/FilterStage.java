package filters;

/**
 * Shared filter setting: the low-power mode sets lowQuality.
 */
public final class FilterStage {
	public static boolean lowQuality = false;

	private FilterStage() {
	}
}
