/*
 * Carries one count to write into the listener's button when run.
 */
package com.jalvilix.gstompercommon;

class UpdateCountTextTask implements Runnable {
	final ToggleCountListener listener;
	final int value;
	
	UpdateCountTextTask(ToggleCountListener listener, int value) {
		this.listener = listener;
		this.value = value;
	}

	@Override
	public void run() {
		listener.button.setText(listener.resources.getString(StringIds.multiToggleCountFormat, Integer.valueOf(value)));
	}
}
