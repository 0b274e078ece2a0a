/*
 * Declares three constants, with no fields or behaviour of their own.
 */
package app.layout.model2;

public enum InfoKind {
  CONTROL_TYPE,
  ROUTE_STATE,
  ROUTE_INFO
}
