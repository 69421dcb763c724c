package com.ms.security;

/**
 * Stand-in for the other browser's policy engine. Outside its sandbox every permission is already
 * held, so asserting one does nothing.
 */
public class PolicyEngine {

  public static void assertPermission(PermissionID permission) {
  }
}
