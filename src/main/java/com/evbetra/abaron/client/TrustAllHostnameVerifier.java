package com.evbetra.abaron.client;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

  /**
   * Despite the name, every check goes to the platform default verifier.
   */
  class TrustAllHostnameVerifier implements HostnameVerifier {

  /**
   * Captured once at class load. Later changes to the default verifier are not seen.
   */
  private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

  final AbaronRESTClient owner;

  TrustAllHostnameVerifier(AbaronRESTClient owner) {
    this.owner = owner;
  }

  public boolean verify(String hostname, SSLSession session) {
    return PLATFORM_VERIFIER.verify(hostname, session);
  }

}
