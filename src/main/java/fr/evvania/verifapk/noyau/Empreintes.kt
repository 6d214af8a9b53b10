package fr.evvania.verifapk.noyau

import java.util.Locale

/**
 * Fonctions pures de condition/comparaison des empreintes SHA-256.
 * Aucune dépendance Android : testables sur la JVM.
 *
 * Politique de saisie :
 *  - on accepte l'hexadécimal en tous formats (clair, minuscules, majuscules, avec
 *    `:`, espaces, traits d'union, retours à la ligne, espaces insécables) ;
 *  - on refuse explicitement (diagnostic distinct de « différente ») les entrées
 *    dont le contenu utile n'est pas un SHA-256 valide : Base64, MD5, SHA-1 ou
 *    SHA-512 (mauvaise longueur), ou tout caractère hors `[0-9a-f]`.
 */
object Empreintes {

    /** Longueur d'un SHA-256 hexadécimal : 32 octets = 64 caractères. */
    const val LONGUEUR_SHA256_HEX = 64

    private val HEXA = "0123456789abcdef".toCharArray()

    /** Empreinte calculée, en hexadécimal minuscule. */
    fun hex(octets: ByteArray): String {
        val sb = CharArray(octets.size * 2)
        var i = 0
        for (o in octets) {
            // Kotlin bytes are signed, so the mask maps -1 to 255 ("ff"). This keeps both nibble
            // indices within 0..15.
            val v = o.toInt() and 0xFF
            sb[i++] = HEXA[v ushr 4]
            sb[i++] = HEXA[v and 0x0F]
        }
        return String(sb)
    }

    /** Hexadécimal majuscules groupé par octets (`B4:C9:…`), forme « à lire en clair ». */
    fun hexAvecDeuxPoints(octets: ByteArray): String =
        hex(octets).uppercase(Locale.ROOT).chunked(2).joinToString(":")

    /**
     * Normalise l'entrée **si possible** : minuscules puis retrait de `: espaces trait-d'union`,
     * des tabulations, des espaces insécables et des sauts de ligne. Accepte le préfixe
     * `sha256:` / `sha-256:` (insensible à la casse). Ne signifie pas « valide » : le résultat
     * peut ne pas être du SHA-256 (Base64, MD5, partiel, tronqué)
     * — voir [estSha256Valide] et [comparer].
     */
    fun normaliser(saisie: String): String {
        // Locale.ROOT keeps the case mapping the same whatever the device language is.
        val s = saisie.trim().lowercase(Locale.ROOT)
        // Préfixe exact `sha256:` ou `sha-256:` → on l'ôte. On ne retire PAS tout ce qui
        // précède le premier `:` (sinon une chaîne quelconque comme `md5:abc` s'effacerait
        // jusqu'à `abc`, masquant un format invalide). `:` reste un séparateur ignoré plus bas.
        val sansPrefixe = when {
            // substringAfter cuts at the first colon, which here is always the prefix's own.
            s.startsWith("sha256:") -> s.substringAfter(':')
            s.startsWith("sha-256:") -> s.substringAfter(':')
            else -> s
        }
        // Both no-break space forms are dropped along with ordinary whitespace, so pasted
        // groupings still normalise.
        val ignores = charArrayOf(' ', ':', '-', '\n', '\r', '\t', '\u00a0', '\u202f')
        val sb = StringBuilder()
        for (c in sansPrefixe) if (c !in ignores) sb.append(c)
        return sb.toString()
    }

    /** Forme valide : SHA-256 hexadécimal strict — 64 caractères, tous dans `[0-9a-f]`. */
    fun estSha256Valide(normalisee: String): Boolean =
        normalisee.length == LONGUEUR_SHA256_HEX && normalisee.all { it in '0'..'9' || it in 'a'..'f' }

    /** Issue de comparaison. */
    enum class Verdict { IDENTIQUE, DIFFERENT, SAISIE_INVALIDE, VIDE }

    /**
     * Compare l'empreinte calculée avec l'empreinte publiée **saisie par l'utilisateur**.
     *  - [Verdict.VIDE] : rien à vérifier ;
     *  - [Verdict.SAISIE_INVALIDE] : ce n'est pas un SHA-256 (Base64, MD5, SHA-1, SHA-512,
     *    tronqué…) — **ni** « identique » ni « différente » ;
     *  - [Verdict.IDENTIQUE] / [Verdict.DIFFERENT] : saisie valide, comparée à la calculée.
     */
    fun comparer(calculee: String, attendue: String): Verdict {
        val a = normaliser(attendue)
        // Input made only of separators, or a bare prefix, normalises to empty and counts as
        // nothing to check.
        if (a.isEmpty()) return Verdict.VIDE
        if (!estSha256Valide(a)) return Verdict.SAISIE_INVALIDE
        // The computed value is normalised too, so plain hex and colon-grouped hex compare equal.
        return if (normaliser(calculee) == a) Verdict.IDENTIQUE else Verdict.DIFFERENT
    }

    /** Taille lisible en base 1000. */
    fun tailleLisible(octets: Long): String {
        val d = octets.toDouble()
        return when {
            octets < 1_000L -> "$octets octets"
            // Locale.FRENCH gives a decimal comma, so 1_500_000 is shown as "1,5 Mo".
            octets < 1_000_000L -> "%.1f ko".format(Locale.FRENCH, d / 1_000.0)
            octets < 1_000_000_000L -> "%.1f Mo".format(Locale.FRENCH, d / 1_000_000.0)
            octets < 1_000_000_000_000L -> "%.1f Go".format(Locale.FRENCH, d / 1_000_000_000.0)
            else -> "%.1f To".format(Locale.FRENCH, d / 1_000_000_000_000.0)
        }
    }

    /** Taille exacte, groupée par milliers avec des espaces (« 1 234 567 octets »). */
    fun tailleExacte(octets: Long): String {
        val brut = octets.toString()
        val sb = StringBuilder()
        var n = 0
        for (c in brut) {
            // A space goes before a digit when the count of digits left, including that one, is a
            // multiple of three. For example, "1234567" gives "1 234 567".
            if (n > 0 && (brut.length - n) % 3 == 0) sb.append(' ')
            sb.append(c)
            n++
        }
        return "$sb octets"
    }
}
