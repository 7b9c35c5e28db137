/*
 * Stand-in for the platform: the kinds of stored metadata.
 */
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form, Entity
}
