/*
 * Stand-in for the platform: marks a member as internal to the SDK.
 */
package kd.sdk.annotation;

public @interface SdkInternal {
}
