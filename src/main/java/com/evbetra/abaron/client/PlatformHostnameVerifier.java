/*
 * Hostname checks for HTTPS connections made for an AbaronRESTClient, answered by the platform's
 * default verifier.
 */
package com.evbetra.abaron.client;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

  /**
   * Every check goes to the platform default verifier.
   */
  class PlatformHostnameVerifier implements HostnameVerifier {

  /**
   * Read once when the class loads, so a later change of the default verifier does not reach these
   * instances.
   */
  private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

  final AbaronRESTClient owner;

  PlatformHostnameVerifier(AbaronRESTClient owner) {
    this.owner = owner;
  }

  public boolean verify(String hostname, SSLSession session) {
    return PLATFORM_VERIFIER.verify(hostname, session);
  }

}
