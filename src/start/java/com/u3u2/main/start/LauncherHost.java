/*
 * Prepares the Robolectric device and the host disk for update launcher runs: the shadowed network
 * and external storage state, one RSA key store per signer name, the installed app's signature,
 * and signed update packages built with aapt and JarSigner. keyStore creates each store on first
 * use, and both signInstalledApp and buildPackage load from it. A package signed by "app"
 * therefore matches the installed signature, and a package signed under any other name does not.
 */
package com.u3u2.main.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import jdk.security.jarsigner.JarSigner;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The host's part for the update launcher: network kind, storage, the app's own signing key, and
 * update packages built with Debian's aapt and signed with the JDK's JarSigner.
 */
public final class LauncherHost {
    /**
     * Must stay equal to the "android" store and key passwords given to keytool in keyStore, or
     * loading the store or its key fails.
     */
    private static final char[] PASSWORD = "android".toCharArray();
    private static final File WORK = new File("target/launcher-host");

    private LauncherHost() {
    }

    /** "wifi", "mobile" or "none". */
    public static void setNetwork(String kind) {
        // Only an exact "none" clears the active network. "wifi" gives a connected Wi-Fi network,
        // and any other string gives a connected mobile network.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (kind.equals("none")) {
            shadowOf(cm).setActiveNetworkInfo(null);
        } else {
            int type = kind.equals("wifi") ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    type, 0, true, NetworkInfo.State.CONNECTED));
        }
    }

    /** Storage state, and its free space in bytes. */
    public static void setStorage(String state, long freeBytes) {
        ShadowEnvironment.setExternalStorageState(state);
        // freeBytes is counted in 4096-byte blocks against a total of 1 << 20 blocks. For example,
        // 1 << 30 bytes gives 262144 free and available blocks, and any remainder under 4096 bytes
        // is dropped by the integer division.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, (int) (freeBytes / 4096),
                (int) (freeBytes / 4096));
    }

    /**
     * keytool runs only when the file is missing, so each name keeps one key pair, stored under
     * the alias equal to the name, across calls and across runs.
     */
    private static File keyStore(String name) throws IOException, InterruptedException {
        File store = new File(WORK, name + ".jks");
        if (!store.exists()) {
            WORK.mkdirs();
            run(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store.getPath(),
                    "-storepass", "android", "-keypass", "android", "-alias", name, "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "10000", "-dname", "CN=" + name);
        }
        return store;
    }

    /**
     * Output is read to its end before waitFor, so a chatty tool cannot stall on a full pipe. A
     * non-zero exit throws an IOException carrying that output, with stderr merged in.
     */
    private static void run(String... command) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        byte[] out = p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) {
            throw new IOException(Arrays.toString(command) + ": " + new String(out));
        }
    }

    /** The installed app is signed with the key named "app", as the device's installer saw it. */
    public static void signInstalledApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        KeyStore ks = KeyStore.getInstance(keyStore("app"), PASSWORD);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(ks.getCertificate("app").getEncoded())};
    }

    /** The app's package at versionCode, padded by padBytes of data, signed with the named key. */
    public static byte[] buildPackage(int versionCode, String signer, int padBytes) throws Exception {
        // Each call gets a fresh directory under target, and the directory is left in place after
        // the call returns.
        File dir = Files.createTempDirectory(WORK.toPath().toAbsolutePath().getParent(), "apk").toFile();
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + RuntimeEnvironment.getApplication().getPackageName() + "\" android:versionCode=\""
                + versionCode + "\" android:versionName=\"" + versionCode + ".0\"><uses-sdk android:minSdkVersion=\"9\""
                + " android:targetSdkVersion=\"29\"/><application android:label=\"update\"/></manifest>");
        File assets = new File(dir, "assets");
        assets.mkdirs();
        byte[] pad = new byte[padBytes];
        // Seeded by versionCode, so two calls with equal arguments get equal padding bytes.
        new Random(versionCode).nextBytes(pad);
        Files.write(new File(assets, "pad.bin").toPath(), pad);
        File unsigned = new File(dir, "unsigned.apk");
        // -0 bin stores .bin entries uncompressed, so the package grows by about padBytes.
        run("aapt", "package", "-f", "-0", "bin", "-M", manifest.getPath(), "-A", assets.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", unsigned.getPath());
        KeyStore ks = KeyStore.getInstance(keyStore(signer), PASSWORD);
        JarSigner jarSigner = new JarSigner.Builder((PrivateKey) ks.getKey(signer, PASSWORD),
                CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(ks.getCertificateChain(signer))))
                .digestAlgorithm("SHA-256").signatureAlgorithm("SHA256withRSA").build();
        File signed = new File(dir, "signed.apk");
        try (ZipFile in = new ZipFile(unsigned); FileOutputStream out = new FileOutputStream(signed)) {
            jarSigner.sign(in, out);
        }
        return Files.readAllBytes(signed.toPath());
    }

    /** Runs the main Looper in 100 ms steps of its clock until the condition holds or timeoutMs passes. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // The deadline is wall-clock time, but each pass advances the Looper 100 ms of its own
        // clock for only about 20 ms of real time. A condition that stays false with timeoutMs 100
        // runs about five passes, moving the Looper roughly 500 ms. A condition that is already
        // true returns true even with timeoutMs 0.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return true;
    }
}
