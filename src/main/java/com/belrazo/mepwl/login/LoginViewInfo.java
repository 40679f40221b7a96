/*
 * A mutable holder owned by the presenter and written directly by InstanceState; both fields are
 * package-visible.
 */
package com.belrazo.mepwl.login;

/** What the login page knows of its domain: the domain, and whether it signs in by phone first. */
public class LoginViewInfo {
    String domain;
    boolean phoneFirst;
}
