/*
 * Holds the constants the license client is built with: the panel address, the public key and key
 * type used to check signed panel replies, and the certificate digest that the signer check
 * compares against. Guard and License read these at runtime.
 */
package com.soldezo.app;

/** Build config for the license panel. */
final class Cfg {
    private Cfg() {}

    /** Panel base URL (no trailing slash); the system property soldezo.panel points it elsewhere. */
    static final String PANEL = System.getProperty("soldezo.panel", "https://panel.example");
    /** Base64 X.509 public key the panel signs replies with. */
    static final String PUBKEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkeh28NgD9ptqKceZxbNdFVsKn89WCdM4fw6EzzkyI0hF2FDQFJVNiKLsU8eLaPQe9r7oNJXH5hX2u+EyVvpj6rbEAdOtqNUt3LHUJKlXW6z6SHBYZXmHVwLrN5ClV5RgpmHnqbWpNCZInhhuRrLP/hOpm+brziFPBVRSKUio0e0XEjK89HXMy0NBsJVE7rZcbiEGyZP0MicjRMrz73Q+bTrBjf2lu9gZ8fEM+qFVnxZ8HASvTPg+hmxgxTtRaTOiiJw0CoIsaGNuRBr/n2/zVxWZHbk0yvni3IxVx6NJz8Iss/p4MHc99a7kRwUdwQGUwYY9nHQ4lda+i86MjCLuaQIDAQAB";
    /**
     * Key type handed to LicenseCore together with PUBKEY.
     */
    static final String PUBTYPE = "rsa";
    /** SHA-256 of this app's signing cert (APK-fingerprint binding). */
    static final String CERT = "c0b1162e5088e1105179dd8d98373529a1f44f696f4c5da8bcca95052e7f89e6";
}
