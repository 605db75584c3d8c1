package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves. The emulator has no
 * vibrator, so there is nothing to stop.
 */
public class DeviceControl {
  public static void stopVibra() {}
}
