/*
 * Builds the APK fixtures the tests share, once per test JVM, by running aapt, keytool and
 * apksigner in one temporary directory. nonSignee has to run first. It writes the manifest,
 * packages the unsigned APK and creates the keystore and exported certificate. sha256Certificat
 * and signee later read those files by relative name. Every tool runs through lancer, so a
 * non-zero exit fails the test with the tool's output.
 */
package fr.evvania.verifapk

import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import java.util.HexFormat

/** APK d'essai fabriquées avec aapt, keytool et apksigner (paquets Debian). */
object Apks {
    val dossier: File by lazy { Files.createTempDirectory("apks").toFile() }

    val nonSignee: File by lazy {
        File(dossier, "AndroidManifest.xml").writeText(
            """<manifest xmlns:android="http://schemas.android.com/apk/res/android"
                package="fr.evvania.essai" android:versionCode="42" android:versionName="1.2.3">
                <uses-sdk android:minSdkVersion="28" /></manifest>"""
        )
        lancer("aapt", "package", "-f", "-M", "AndroidManifest.xml", "-I",
            "/usr/share/android-framework-res/framework-res.apk", "-F", "non-signee.apk")
        lancer("keytool", "-genkeypair", "-keystore", "cle.p12", "-storetype", "PKCS12",
            "-storepass", "secret123", "-alias", "cle", "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=Essai,O=Evvania,C=FR", "-startdate", "2026/01/01 12:00:00", "-validity", "3650")
        lancer("keytool", "-exportcert", "-keystore", "cle.p12", "-storepass", "secret123",
            "-alias", "cle", "-file", "cert.der")
        File(dossier, "non-signee.apk")
    }

    /** SHA-256 du certificat DER exporté par keytool (créé avec nonSignee). */
    val sha256Certificat: String by lazy { nonSignee; sha256(File(dossier, "cert.der").readBytes()) }

    /** APK signée avec les seuls schémas donnés (1, 2, 3). */
    fun signee(vararg schemas: Int): File {
        // The name encodes the schemes in the order given, so signee(1, 2) reuses v12.apk while
        // signee(2, 1) builds a separate v21.apk.
        val apk = File(nonSignee.parentFile, "v${schemas.joinToString("")}.apk")
        if (!apk.exists()) {
            lancer("apksigner", "sign", "--ks", "cle.p12", "--ks-pass", "pass:secret123",
                "--v1-signing-enabled", "${1 in schemas}", "--v2-signing-enabled", "${2 in schemas}",
                "--v3-signing-enabled", "${3 in schemas}", "--v4-signing-enabled", "false",
                "--out", apk.name, nonSignee.name)
        }
        return apk
    }

    fun sha256(octets: ByteArray): String =
        HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(octets))

    private fun lancer(vararg commande: String) {
        // Commands run inside dossier, which is why the file names are relative; stderr is merged
        // so a failure message carries the tool's diagnostics.
        val processus = ProcessBuilder(*commande).directory(dossier).redirectErrorStream(true).start()
        // Output is drained before waitFor, so a verbose tool cannot stall on a full pipe.
        val sortie = processus.inputStream.readBytes().decodeToString()
        check(processus.waitFor() == 0) { "${commande.first()} : $sortie" }
    }
}
