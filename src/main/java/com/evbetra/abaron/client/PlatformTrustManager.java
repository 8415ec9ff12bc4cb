/*
 * Wraps the platform's default X509 trust manager for an AbaronRESTClient. It loads that manager
 * when the object is built and turns certificate rejections into unchecked exceptions.
 */
package com.evbetra.abaron.client;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

  /**
   * Every check goes to the platform's default X509 trust manager.
   */
  class PlatformTrustManager implements X509TrustManager {
  final AbaronRESTClient owner;
  private final X509TrustManager platformTrustManager;

  PlatformTrustManager(AbaronRESTClient owner) {
    this.owner=owner;
    this.platformTrustManager = loadPlatformTrustManager();
   }

  private static X509TrustManager loadPlatformTrustManager() {
    try {
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // A null KeyStore makes the factory use the platform's default trust store; the first X509
      // manager among the results is used.
      tmf.init((KeyStore) null);
      for (TrustManager tm : tmf.getTrustManagers()) {
        if (tm instanceof X509TrustManager) {
          return (X509TrustManager) tm;
        }
      }
    } catch (GeneralSecurityException e) {
      // A missing algorithm or an unreadable store fails construction with IllegalStateException,
      // as does a factory with no X509 manager.
      throw new IllegalStateException(e);
    }
    throw new IllegalStateException("No X509TrustManager available");
  }

  /**
   * These overrides declare no checked exception, so a CertificateException is rethrown as
   * IllegalArgumentException with the same message and cause.
   */
  public void checkClientTrusted(X509Certificate[] chain, String authType) {
    try {
      platformTrustManager.checkClientTrusted(chain, authType);
    } catch (CertificateException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }
  public void checkServerTrusted(X509Certificate[] chain, String authType) {
    try {
      platformTrustManager.checkServerTrusted(chain, authType);
    } catch (CertificateException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }
  public X509Certificate[] getAcceptedIssuers() {
    return platformTrustManager.getAcceptedIssuers();
  }
}
