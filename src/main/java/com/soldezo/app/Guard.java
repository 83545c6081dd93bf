/*
 * Compares SHA-256 digests of signing certificates against Cfg.CERT, either for an APK file on
 * disk (archive) or for the running app (genuine). On API 28+ signers are read through
 * signingInfo, otherwise through the older signatures field. Each digest is hex-encoded in lower
 * case and accepted on the first case-insensitive match. Any exception gives the rejecting result,
 * null or false, and a CERT starting with "@@" turns the signer check off.
 */
package com.soldezo.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.security.MessageDigest;

/** Anti-cloning: checks that an APK is signed with the certificate whose SHA-256 is Cfg.CERT. */
final class Guard {
    private Guard() {}

    /** Full PackageInfo of the archive ONLY if it has our package name and is signed with our key, else null. */
    static PackageInfo archive(Context c, String apkPath) {
        try {
            android.content.pm.PackageManager pm = c.getPackageManager();
            // Requests signing data in the form the platform version supports, matching how
            // signers are read below.
            PackageInfo info = pm.getPackageArchiveInfo(apkPath,
                    android.os.Build.VERSION.SDK_INT >= 28
                            ? android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES
                            : android.content.pm.PackageManager.GET_SIGNATURES);
            if (info == null) return null;                              // unparseable
            if (!c.getPackageName().equals(info.packageName)) return null; // wrong package id
            // With no digest configured, a matching package name alone is enough.
            if (Cfg.CERT.startsWith("@@")) return info;                 // unstamped build: package-only
            Signature[] sigs = android.os.Build.VERSION.SDK_INT >= 28
                    ? (info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners())
                    : info.signatures;
            if (sigs == null) return null;
            for (int i = 0; i < sigs.length; i++) {
                // trim tolerates surrounding whitespace in CERT, and equalsIgnoreCase tolerates
                // upper-case hex there.
                if (hex(sigs[i]).equalsIgnoreCase(Cfg.CERT.trim())) return info;
            }
            return null;                                                // right package, WRONG SIGNER
        } catch (Exception e) { return null; }
    }

    private static String hex(Signature s) throws Exception {
        // The digest covers the certificate's encoded bytes, giving 32 bytes and 64 hex
        // characters.
        byte[] h = MessageDigest.getInstance("SHA-256").digest(s.toByteArray());
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < h.length; i++) {
            String b = Integer.toHexString(h[i] & 0xff);
            // toHexString drops a leading zero, e.g. byte 0x0A gives "a", so a '0' is added to
            // keep two characters per byte.
            if (b.length() < 2) sb.append('0');
            sb.append(b);
        }
        return sb.toString();
    }

    static boolean genuine(Context c) {
        // Returns true before any package data is read.
        if (Cfg.CERT.startsWith("@@")) return true;     // unstamped build
        try {
            PackageManager pm = c.getPackageManager();
            Signature[] sigs;
            if (android.os.Build.VERSION.SDK_INT >= 28) {
                android.content.pm.PackageInfo pi = pm.getPackageInfo(c.getPackageName(),
                        android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES);
                sigs = pi.signingInfo == null ? null : pi.signingInfo.getApkContentsSigners();
            } else {
                sigs = pm.getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            }
            // No signers means no match, so the copy counts as not genuine.
            if (sigs == null || sigs.length == 0) return false;
            for (int i = 0; i < sigs.length; i++) {
                byte[] h = MessageDigest.getInstance("SHA-256").digest(sigs[i].toByteArray());
                StringBuilder sb = new StringBuilder();
                // Uses the same two-digit lower-case hex encoding as hex(), written inline.
                for (int j = 0; j < h.length; j++) {
                    String b = Integer.toHexString(h[j] & 0xff);
                    if (b.length() < 2) sb.append('0');
                    sb.append(b);
                }
                if (sb.toString().equalsIgnoreCase(Cfg.CERT.trim())) return true;
            }
            return false;
        } catch (Exception e) { return false; }
    }
}
