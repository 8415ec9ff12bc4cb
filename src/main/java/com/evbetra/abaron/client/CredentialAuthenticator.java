/*
 * Supplies the stored username and password whenever the platform asks for credentials, and keeps
 * a reference to the owning client. With the one-argument constructor both start null and are set
 * through the setters.
 */
package com.evbetra.abaron.client;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

  class CredentialAuthenticator extends Authenticator {

  final AbaronRESTClient owner;
  private String username;
  private String password;

  public CredentialAuthenticator(AbaronRESTClient owner) {
    super();
    this.owner = owner;
  }

  public CredentialAuthenticator(AbaronRESTClient owner, String username, String password) {
    super();
    this.owner = owner;
    this.username = username;
    this.password = password;
  }

  /**
   * The password must be non-null by now, since toCharArray is called on it. Every challenge gets
   * the same pair.
   */
  public PasswordAuthentication getPasswordAuthentication() {
    return new PasswordAuthentication(this.username, this.password.toCharArray());
  }

  public String getAuthRealm() {
    // For HTTP this prompt is the realm; it is only set while a request for credentials is in
    // progress.
    return super.getRequestingPrompt();
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }
}
