/*
 * Stand-in for the platform: how a base-data form is shown.
 */
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
