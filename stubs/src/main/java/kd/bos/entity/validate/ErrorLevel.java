/*
 * Stand-in for the platform: how serious an operation error is.
 */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error, FatalError
}
