/*
 * Supplies the document provider's settings: each call returns a new ProviderConfig with this
 * package's root prefix, the demo icon and five root ids in a fixed order.
 */
package com.jalvilix.gstomperproducerdemo;

import com.jalvilix.gstompercommon.AbsDocumentProvider;

public class GprdDocumentProvider extends AbsDocumentProvider {

	@Override
	protected ProviderConfig getConfig() {
		ProviderConfig c = new ProviderConfig();
		c.rootPrefix = "com.jalvilix.gstomperproducerdemo";
		c.icon = R.drawable.fallback_producer_demo;
		c.rootIds = new int[] {
			20,
			19,
			2,
			3,
			5
		};
		return c;
	}

}
