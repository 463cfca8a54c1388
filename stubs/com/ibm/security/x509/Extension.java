/*
 * Stand-in for com.ibm.security.x509.Extension, an outside library that cannot be had here: the common type of the
 * certificate extensions that X509CertImpl.getExtension returns.
 */
package com.ibm.security.x509;

/**
 * Empty here, unlike the library class, which holds an id, a criticality and a value.
 */
public class Extension {
}
