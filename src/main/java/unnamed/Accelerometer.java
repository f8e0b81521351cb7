package unnamed;

/** Stands for the device's accelerometer while it is open; this build reads nothing from it. */
public final class Accelerometer {
}
