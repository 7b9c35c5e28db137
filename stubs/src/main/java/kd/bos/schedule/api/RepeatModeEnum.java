/*
 * Stand-in for the platform: how a plan repeats.
 */
package kd.bos.schedule.api;

public enum RepeatModeEnum {
    NONE, CRON
}
