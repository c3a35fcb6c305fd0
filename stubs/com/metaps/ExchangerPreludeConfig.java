// Stand-in for the Metaps Exchanger ad SDK's prelude settings (an outside ad service, not rebuilt here).
package com.metaps;

public final class ExchangerPreludeConfig {
	public void setIconSize(int size) {
	}

	public void setPosition(int position) {
	}
}
