/*
 * Stand-in for IAIK's PKI library, which no registry serves: conversion of JDK certificates.
 */
package iaik.utils;

import iaik.x509.X509Certificate;

public class Util {

	public static X509Certificate convertCertificate(java.security.cert.X509Certificate certificate) {
		return new X509Certificate(certificate);
	}
}
