/*
 * A checked exception with no message or fields of its own.
 */
package app.worker;

@SuppressWarnings("serial")
public class HardwareException extends Exception {
}
