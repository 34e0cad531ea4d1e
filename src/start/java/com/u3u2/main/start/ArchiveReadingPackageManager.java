package com.u3u2.main.start;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.cert.Certificate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * The host's package parser, for a start or test to name in @Config(shadows): Robolectric parses
 * an archive's manifest but cannot read its JAR signature (its StrictJarFile reads no manifest),
 * so the signatures come from the JDK's own JAR verification of AndroidManifest.xml.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ArchiveReadingPackageManager extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
        PackageInfo info;
        try {
            // Robolectric keeps what it read of an archive by path: a copy under a new name is read anew
            Path copy = Files.createTempFile("archive", ".apk");
            Files.copy(Paths.get(archiveFilePath), copy, StandardCopyOption.REPLACE_EXISTING);
            // GET_SIGNATURES is cleared for the parent call. The signatures are filled in below
            // from the JDK.
            info = super.getPackageArchiveInfo(copy.toString(), flags & ~PackageManager.GET_SIGNATURES);
            Files.delete(copy);
        } catch (IOException e) {
            // A failed copy answers null, the same as an archive that cannot be parsed.
            return null;
        }
        if (info != null && (flags & PackageManager.GET_SIGNATURES) != 0) {
            // Reads the original path, because the copy is already deleted.
            info.signatures = readSignatures(archiveFilePath);
        }
        return info;
    }

    /** The certificates that verifiably signed the archive's AndroidManifest.xml, or null. */
    static Signature[] readSignatures(String archiveFilePath) {
        // With verify set, JarFile checks the signatures as each entry is read.
        try (JarFile jar = new JarFile(archiveFilePath, true)) {
            JarEntry entry = jar.getJarEntry("AndroidManifest.xml");
            try (InputStream in = jar.getInputStream(entry)) {
                // An entry's certificates are known only once the entry has been read to its end.
                in.readAllBytes();
            }
            Certificate[] certs = entry.getCertificates();
            if (certs == null) {
                // An unsigned entry has no certificates.
                return null;
            }
            Signature[] signatures = new Signature[certs.length];
            for (int i = 0; i < certs.length; i++) {
                // Each Signature holds the certificate's encoded form.
                signatures[i] = new Signature(certs[i].getEncoded());
            }
            return signatures;
        } catch (IOException | SecurityException | java.security.cert.CertificateEncodingException e) {
            return null;
        }
    }
}
