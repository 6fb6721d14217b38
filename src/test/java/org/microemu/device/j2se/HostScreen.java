package org.microemu.device.j2se;

import org.microemu.device.DeviceFactory;

/** What MicroEmulator's Headless host last painted on the phone's screen. */
public final class HostScreen {
	private HostScreen() {
	}

	public static java.awt.image.BufferedImage shown() {
		J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
		return (java.awt.image.BufferedImage) ((J2SEMutableImage) display.context.getDisplayComponent().getDisplayImage()).getImage();
	}
}
