package app.res;

/**
 * Holds one generated Android resource id as a compile-time constant.
 */
public final class ResourceIds {

	/**
	 * Android resource id
	 */
	public final static int resourceId = 2131167420;
}
