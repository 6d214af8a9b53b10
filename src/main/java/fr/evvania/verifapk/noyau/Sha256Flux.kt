package fr.evvania.verifapk.noyau

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Calcul SHA-256 **en flux** : on hache et/ou on recopie un flux par petits blocs,
 * sans jamais charger le fichier en mémoire.
 * Pur Java/Kotlin, donc testable sur la JVM.
 */
object Sha256Flux {

    /** Résultat : empreinte et nombre d'octets lus. */
    class Resultat(val sha256: ByteArray, val taille: Long) {
        val hex: String get() = Empreintes.hex(sha256)
    }

    /**
     * Lit [entree] entièrement. Si [copie] est fourni, on y écrit les mêmes octets,
     * évitant un second passage sur le flux.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun calculer(entree: InputStream, copie: OutputStream? = null,
                 tampon: Int = 256 * 1024): Resultat {
        val md = MessageDigest.getInstance("SHA-256")
        val bloc = ByteArray(tampon)
        var total = 0L
        while (true) {
            // A read may return fewer bytes than the block holds, so only the first n are hashed
            // and copied. A result of -1 ends the loop.
            val n = entree.read(bloc)
            if (n < 0) break
            md.update(bloc, 0, n)
            copie?.write(bloc, 0, n)
            total += n
        }
        // The copy is flushed so every byte reaches it. Neither stream is closed here, so the
        // caller keeps ownership of both.
        copie?.flush()
        return Resultat(md.digest(), total)
    }

    /** SHA-256 d'un tableau d'octets. */
    fun sha256(octets: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(octets)
}
