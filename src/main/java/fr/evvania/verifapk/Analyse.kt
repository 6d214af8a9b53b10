/*
 * Copies the content behind a URI into a temporary file in the cache directory while hashing it
 * with Sha256Flux, then reads the signing certificate from that copy with CertificatApk. For the
 * first certificate only, it asks the PackageManager for the package name and version. The display
 * name comes from the provider's DISPLAY_NAME column, or else from the URI's last path segment.
 * The temporary file is deleted in finally, whether reading succeeds or throws.
 */
package fr.evvania.verifapk

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import fr.evvania.verifapk.noyau.CertificatApk
import fr.evvania.verifapk.noyau.Sha256Flux
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Lecture d'un fichier APK depuis une URI. Le flux est recopié en fichier
 * temporaire, lu ensuite par CertificatApk et le PackageManager. Le
 * temporaire est supprimé au retour.
 */
object Analyse {

    fun lire(contexte: Context, uri: Uri): Fiche {
        val nom = nomAffiche(contexte, uri)
        val temporaire = File.createTempFile("verif-", ".bin", contexte.cacheDir)
        try {
            // openInputStream can return null; error() then throws an IllegalStateException
            // carrying "fichier illisible", which the caller turns into the on-screen message.
            val resultat = contexte.contentResolver.openInputStream(uri)?.use { flux ->
                temporaire.outputStream().use { sortie -> Sha256Flux.calculer(flux, sortie) }
            } ?: error("fichier illisible")

            val signature = CertificatApk.lire(temporaire)
            // If there is no signature or its certificate list is empty, certificat stays null and
            // the screen reports an unsigned file.
            val certificat = signature?.certificats?.firstOrNull()?.let { cert ->
                val paquet = try {
                    // Any failure while parsing the archive leaves the package and version fields
                    // null instead of failing the whole read.
                    contexte.packageManager
                        .getPackageArchiveInfo(temporaire.absolutePath, 0)
                } catch (_: Exception) {
                    null
                }
                Fiche.Certificat(
                    sha256 = cert.sha256Hex,
                    sujet = cert.sujet,
                    validDu = DATE.format(cert.validDu),
                    validAu = DATE.format(cert.validAu),
                    schema = signature.schema,
                    paquet = paquet?.packageName,
                    versionNom = paquet?.versionName,
                    versionCode = paquet?.longVersionCode,
                )
            }
            return Fiche(nom, resultat.taille, resultat.hex, certificat)
        } finally {
            temporaire.delete()
        }
    }

    /**
     * Produces a two-digit day and month and a four-digit year, separated by slashes.
     */
    private val DATE = SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE)

    private fun nomAffiche(contexte: Context, uri: Uri): String {
        if (uri.scheme == "content") {
            contexte.contentResolver
                .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { curseur ->
                    val col = curseur.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (col >= 0 && curseur.moveToFirst()) {
                        // This return leaves nomAffiche directly from inside use, which still
                        // closes the cursor; a null or blank name falls through to the fallback
                        // below.
                        curseur.getString(col)?.takeIf { it.isNotBlank() }?.let { return it }
                    }
                }
        }
        // Keeps only the text after the last slash; for example, the segment
        // "primary:Download/x.apk" gives "x.apk", and a segment without a slash is kept whole.
        return uri.lastPathSegment?.substringAfterLast('/') ?: "(sans nom)"
    }
}
