package fr.evvania.verifapk.noyau

import java.io.ByteArrayInputStream
import java.io.File
import java.io.RandomAccessFile
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.zip.ZipException
import java.util.zip.ZipFile

/**
 * Certificat de signature d'une APK, quel que soit le schéma (v1, v2, v3, v3.1).
 *
 * Source prioritaire : l'APK Signing Block (v2/v3) lu par [BlocSignatureApk]. À défaut
 * (APK signée en v1 seul), repli sur les fichiers de signature META-INF.
 */
object CertificatApk {

    class Certificat(
        /** Certificat X.509 encodé en DER. */
        val der: ByteArray,
        val x509: X509Certificate,
    ) {
        val sha256: ByteArray by lazy { Sha256Flux.sha256(der) }
        val sha256Hex: String get() = Empreintes.hex(sha256)
        val sujet: String get() = x509.subjectX500Principal.name
        val emetteur: String get() = x509.issuerX500Principal.name
        val validDu: Date get() = x509.notBefore
        val validAu: Date get() = x509.notAfter
    }

    class Resultat(val schema: String, val certificats: List<Certificat>)

    private val fabrique: CertificateFactory by lazy { CertificateFactory.getInstance("X.509") }

    /** Construit un certificat exploitable depuis un DER déjà extrait de l'APK. */
    fun depuisDer(der: ByteArray): Certificat {
        val x509 = fabrique.generateCertificate(ByteArrayInputStream(der)) as X509Certificate
        return Certificat(der, x509)
    }

    fun lire(fichier: File): Resultat? {
        val extrait = try {
            // Only IllegalArgumentException is turned into a fallback. I/O errors propagate, and
            // the file is closed either way.
            RandomAccessFile(fichier, "r").use(BlocSignatureApk::lire)
        } catch (e: IllegalArgumentException) {
            // Bloc v2/v3 mal formé : repli sur la recherche d'une signature v1.
            null
        }
        if (extrait != null) {
            val certificats = try {
                extrait.certificatsDer.map(::depuisDer)
            } catch (e: CertificateException) {
                // One unparseable certificate drops the whole list and sends the file to the v1
                // fallback.
                emptyList()
            }
            if (certificats.isNotEmpty()) return Resultat(extrait.schema.nom, certificats)
        }
        return lireV1(fichier)
    }

    /**
     * Repli v1 : certificat du premier fichier de signature META-INF (.RSA, .DSA, .EC),
     * par ordre de nom, qui en contient un lisible.
     */
    private fun lireV1(fichier: File): Resultat? {
        val origine = try { ZipFile(fichier) } catch (e: ZipException) { return null }
        origine.use { zip ->
            val entrees = Collections.list(zip.entries())
                .filter { e ->
                    val nom = e.name.uppercase(Locale.ROOT)
                    nom.startsWith("META-INF/") &&
                        (nom.endsWith(".RSA") || nom.endsWith(".DSA") || nom.endsWith(".EC"))
                }
                .sortedBy { it.name }
            for (entree in entrees) {
                val certificats = try {
                    zip.getInputStream(entree).use { flux ->
                        fabrique.generateCertificates(flux).filterIsInstance<X509Certificate>()
                    }
                } catch (e: CertificateException) {
                    continue // Signature mal formée : tenter le suivant.
                }
                if (certificats.isEmpty()) continue
                // Préfère le certificat de signataire à un éventuel certificat d'autorité.
                val emetteurs = certificats.map { it.issuerX500Principal }.toSet()
                // The signer is the certificate whose subject issues none of the others. A lone
                // self-signed certificate is accepted through the size check. If every subject is
                // also an issuer, the first one is used.
                val signataire = certificats.firstOrNull { it.subjectX500Principal !in emetteurs || certificats.size == 1 }
                    ?: certificats.first()
                // Only one certificate is kept for v1, even when the file holds a chain.
                return Resultat("v1", listOf(Certificat(signataire.encoded, signataire)))
            }
        }
        return null
    }
}
