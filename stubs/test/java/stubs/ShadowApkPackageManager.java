/*
 * Stand-in for Android's APK parser where it reads signers: Robolectric's getPackageArchiveInfo
 * gives none, so this shadow keeps its parse for package and version and adds the signer read
 * from the APK file's own JAR signature. Registered in robolectric.properties.
 */
package stubs;

import android.app.ApplicationPackageManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.KeyStore;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowApkPackageManager extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
        // Robolectric's parse fails as a whole when asked for signers, so it is asked without.
        PackageInfo info = super.getPackageArchiveInfo(archiveFilePath,
                flags & ~(PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES));
        if (info == null) return null;
        try {
            setSigners(info, signers(archiveFilePath));
        } catch (Exception e) {
            return null;
        }
        return info;
    }

    /** The host's part: the installed app is signed with the build's signer key. */
    public static void signInstalledApp(Context context) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream("target/signer.p12")) { keys.load(input, "changeit".toCharArray()); }
        setInstalledSigners(context, new Signature(keys.getCertificate("signer").getEncoded()));
    }

    public static void setInstalledSigners(Context context, Signature... signers) {
        ShadowApplicationPackageManager manager = Shadow.extract(context.getPackageManager());
        setSigners(manager.getInternalMutablePackageInfo(context.getPackageName()), signers);
    }

    private static void setSigners(PackageInfo info, Signature[] signers) {
        info.signatures = signers;
        info.signingInfo = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(info.signingInfo)).setSignatures(signers);
    }

    /** Reads every entry so the JAR signature is checked; an unsigned or altered entry fails. */
    private static Signature[] signers(String path) throws Exception {
        Set<Signature> result = new LinkedHashSet<>();
        try (JarFile jar = new JarFile(path, true)) {
            byte[] buffer = new byte[8192];
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                try (InputStream input = jar.getInputStream(entry)) { while (input.read(buffer) != -1) {} }
                CodeSigner[] codeSigners = entry.getCodeSigners();
                if (codeSigners == null) throw new SecurityException("Unsigned entry " + entry.getName());
                for (CodeSigner signer : codeSigners) {
                    result.add(new Signature(signer.getSignerCertPath().getCertificates().get(0).getEncoded()));
                }
            }
        }
        if (result.isEmpty()) throw new SecurityException("No signer");
        return result.toArray(new Signature[0]);
    }
}
