/*
 * Stand-in for the platform: the button that closed a message box.
 */
package kd.bos.form;

public enum MessageBoxResult {
    OK, Cancel, Yes, No
}
