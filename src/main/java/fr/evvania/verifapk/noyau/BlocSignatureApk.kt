package fr.evvania.verifapk.noyau

import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Analyse du bloc de signature d'une APK (disposition commune aux schémas v2, v3 et v3.1).
 *
 * Une APK signée avec v2 et/ou v3 contient, juste avant le répertoire central ZIP,
 * un « APK Signing Block » : `[taille-u64 LE][entrées id/valeur][taille-u64 LE][magie 16 o]`.
 *
 * Seuls la fin du ZIP (End Of Central Directory) et le bloc de signature sont lus.
 */
object BlocSignatureApk {

    /** Identifiant de l'entrée v2 (schéma de signature APK v2). */
    const val ID_V2 = 0x7109871a

    /** Identifiant de l'entrée v3 (schéma de signature APK v3). */
    const val ID_V3 = 0xf05368c0.toInt()

    /** Identifiant de l'entrée v3.1. */
    const val ID_V3_1 = 0x1b93ad61

    /** Magie de fin du bloc : « APK Sig Block 42 ». */
    private val MAGIE = "APK Sig Block 42".toByteArray(Charsets.US_ASCII)

    /** En-tête ZIP « End Of Central Directory ». */
    private const val SIGNATURE_EOCD = 0x06054b50

    private const val TAILLE_MIN_EOCD = 22
    private const val TAILLE_MAX_COMMENTAIRE = 0xFFFF

    /** Schéma de signature APK identifié et certificats de son premier signataire. */
    class Signataires(val schema: Schema, val certificatsDer: List<ByteArray>)

    class Schema(val id: Int, val nom: String)

    /**
     * Repère l'APK Signing Block et renvoie les certificats du premier signataire
     * selon le schéma le plus récent présent (v3.1, puis v3, puis v2). Renvoie null si le
     * fichier ne possède aucun bloc de signature exploitable.
     */
    fun lire(fichier: RandomAccessFile): Signataires? {
        val bloc = lireBloc(fichier) ?: return null
        val paires = decouperPaires(bloc)
        for (schema in listOf(Schema(ID_V3_1, "v3.1"), Schema(ID_V3, "v3"), Schema(ID_V2, "v2"))) {
            val valeur = paires[schema.id] ?: continue
            val certificats = certificatsDuPremierSignataire(valeur)
            // A schema whose first signer has no certificate falls through to the next older
            // schema.
            if (certificats.isNotEmpty()) return Signataires(schema, certificats)
        }
        return null
    }

    /** Retourne le bloc de paires attenant au dossier central ZIP. */
    private fun lireBloc(fichier: RandomAccessFile): ByteBuffer? {
        val tailleFichier = fichier.length()
        if (tailleFichier < TAILLE_MIN_EOCD) return null

        // An EOCD record is 22 bytes plus a comment of at most 0xFFFF bytes, so it always starts
        // within the last 65557 bytes. A shorter file is read whole.
        val tailleRecherche = minOf(tailleFichier, (TAILLE_MIN_EOCD + TAILLE_MAX_COMMENTAIRE).toLong()).toInt()
        val tampon = ByteArray(tailleRecherche)
        fichier.seek(tailleFichier - tailleRecherche)
        fichier.readFully(tampon)
        val zip = ByteBuffer.wrap(tampon).order(ByteOrder.LITTLE_ENDIAN)

        // Recherche de l'End Of Central Directory en partant de la fin du fichier.
        var posEocd = -1
        for (p in tampon.size - TAILLE_MIN_EOCD downTo 0) {
            if (zip.getInt(p) != SIGNATURE_EOCD) continue
            val longueurCommentaire = zip.getShort(p + 20).toInt() and 0xFFFF
            // Comment bytes can contain the EOCD signature. A candidate counts only if its comment
            // length ends exactly at end of file.
            if (p + TAILLE_MIN_EOCD + longueurCommentaire == tampon.size) {
                posEocd = p
                break
            }
        }
        if (posEocd < 0) return null

        val offsetDossier = zip.getInt(posEocd + 16).toLong() and 0xFFFFFFFFL
        // 32 covers the 24-byte footer plus the 8-byte leading size.
        if (offsetDossier < 32 || offsetDossier > tailleFichier) return null

        val finBloc = ByteArray(24)
        fichier.seek(offsetDossier - 24)
        fichier.readFully(finBloc)
        // Les huit premiers octets sont la taille du bloc ; les suivants sont la magie.
        if (!finBloc.copyOfRange(8, 24).contentEquals(MAGIE)) return null

        val taille = ByteBuffer.wrap(finBloc).order(ByteOrder.LITTLE_ENDIAN).getLong(0)
        // The size excludes its own leading 8-byte copy, so that copy must still fit before the
        // directory. 24 is the footer alone with no pairs.
        if (taille < 24 || taille > offsetDossier - 8) return null

        val tailleDebut = ByteArray(8)
        // Example: directory offset 1000 and size 100 give the leading size at 892, pairs at
        // 900..975, the footer size at 976..983 and the magic at 984..999.
        fichier.seek(offsetDossier - taille - 8)
        fichier.readFully(tailleDebut)
        if (ByteBuffer.wrap(tailleDebut).order(ByteOrder.LITTLE_ENDIAN).getLong(0) != taille) return null

        // La taille inclut la taille de fin et la magie (24 octets) : il reste les paires.
        val contenu = ByteArray((taille - 24).toInt())
        // The read continues right after the leading size, so the buffer holds only the pairs.
        fichier.readFully(contenu)
        return ByteBuffer.wrap(contenu).order(ByteOrder.LITTLE_ENDIAN)
    }

    /** Associe chaque identifiant d'entrée à sa première valeur. */
    private fun decouperPaires(bloc: ByteBuffer): Map<Int, ByteBuffer> {
        val resultat = LinkedHashMap<Int, ByteBuffer>()
        while (bloc.remaining() >= 12) {
            val longueur = bloc.getLong()
            // Each length covers the 4-byte id plus its value. An out-of-range length ends parsing
            // quietly instead of throwing.
            if (longueur < 4 || longueur > bloc.remaining()) break
            val id = bloc.getInt()
            // putIfAbsent keeps the first value when an id repeats.
            resultat.putIfAbsent(id, tranche(bloc, (longueur - 4).toInt()))
        }
        return resultat
    }

    /**
     * Valeurs v2/v3 : séquence de signataires ; dans le premier, les données signées
     * contiennent les condensés puis les certificats.
     */
    private fun certificatsDuPremierSignataire(valeur: ByteBuffer): List<ByteArray> {
        val signers = sequencePrefixee(valeur)
        if (!signers.hasRemaining()) return emptyList()

        val signedData = sequencePrefixee(sequencePrefixee(signers))
        // Called only to move past the digests.
        sequencePrefixee(signedData) // digests
        val certificats = sequencePrefixee(signedData)

        val liste = ArrayList<ByteArray>()
        // Fewer than 4 trailing bytes cannot hold a length prefix and are ignored.
        while (certificats.remaining() >= 4) {
            val certificat = sequencePrefixee(certificats)
            val octets = ByteArray(certificat.remaining())
            certificat.get(octets)
            liste.add(octets)
        }
        return liste
    }

    /** Lit une u32le prefixant une sequence et met a jour la position du parent. */
    private fun sequencePrefixee(source: ByteBuffer): ByteBuffer {
        if (source.remaining() < 4) {
            throw IllegalArgumentException("bloc de signature tronqué")
        }
        val longueur = source.getInt()
        // A u32 above Int.MAX_VALUE reads as negative and is rejected. These exceptions reach the
        // caller as IllegalArgumentException.
        if (longueur < 0 || longueur > source.remaining()) {
            throw IllegalArgumentException("longueur invalide : $longueur")
        }
        return tranche(source, longueur)
    }

    /** Vue indépendante de position, limite et ordre little-endian ; avance la source. */
    private fun tranche(source: ByteBuffer, longueur: Int): ByteBuffer {
        // slice() does not keep the source's byte order, so little-endian is set again.
        val vue = source.slice().order(ByteOrder.LITTLE_ENDIAN)
        vue.limit(longueur)
        source.position(source.position() + longueur)
        return vue
    }
}
