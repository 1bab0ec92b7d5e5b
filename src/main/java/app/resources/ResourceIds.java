/*
 * Exposes one drawable resource id under a shorter static name.
 */
package app.resources;

public final class ResourceIds {
	
	public final static int resourceId = R.drawable.filter_front_panel;	

}
