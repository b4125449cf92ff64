/*
 * Holds an active flag and notifies one registered listener when setActive flips it for a named
 * server.
 */
package com.sysazo.d3f;

import com.sysazo.utils.Utils;

public class Activator {
	private boolean active;
	private Listener listener;

	public interface Listener {
		void onActiveStatusChanged(Activator activator, boolean active, String server);
	}

	public boolean isActive() {
		return active;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void setActive(boolean active, String serverName) {
		if (this.listener != null) {
			if (this.active != active) {
				if (!Utils.isEmpty(serverName)) {
					this.listener.onActiveStatusChanged(this, active, serverName);
				}
			}
		}

		// Stored even when no listener was told, so the next call compares against this value.
		this.active = active;
	}

}
