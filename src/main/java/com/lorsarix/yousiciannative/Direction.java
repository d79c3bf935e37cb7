/*
 * Chooses whether a device lookup searches inputs or outputs.
 */
package com.lorsarix.yousiciannative;

public enum Direction {
  Input,
  Output
}
