/*
 * Pins the fingerprint rules of Empreintes. normaliser drops whitespace, including no-break
 * spaces, as well as colons and hyphens, lowercases, and strips only a SHA-256 prefix. comparer
 * sorts input into empty, invalid, identical or different. The two size formatters are checked at
 * unit boundaries.
 */
package fr.evvania.verifapk.noyau

import fr.evvania.verifapk.noyau.Empreintes.Verdict
import org.junit.Assert.assertEquals
import org.junit.Test

/** Règles de saisie, de comparaison et d'affichage des tailles. */
class EmpreintesTest {

    /**
     * 64 hex characters, the length of a SHA-256 hex digest.
     */
    private val calculee = "ab".repeat(32)

    @Test
    fun normaliserOteSeparateursEtPrefixeSha256Seulement() {
        assertEquals("abcdef01", Empreintes.normaliser(" SHA256:AB:cd-EF 0\n\r\t\u00a0\u202f1 "))
        assertEquals("abcd", Empreintes.normaliser("Sha-256:ab cd"))
        assertEquals("md5abcd", Empreintes.normaliser("md5:ab:cd"))
    }

    @Test
    fun comparerDistingueVideInvalideIdentiqueEtDifferent() {
        assertEquals(Verdict.VIDE, Empreintes.comparer(calculee, ""))
        assertEquals(Verdict.VIDE, Empreintes.comparer(calculee, " sha256: - "))
        assertEquals(Verdict.SAISIE_INVALIDE, Empreintes.comparer(calculee, calculee.take(32)))
        assertEquals(Verdict.SAISIE_INVALIDE, Empreintes.comparer(calculee, "q80rPtqW9+3Wd6Hn3q1EOFfWh2zB9dbYgGhE3wEd0sw="))
        // "md5" plus the 61 remaining characters makes 64, so this entry has the right length but
        // contains non-hex letters.
        assertEquals(Verdict.SAISIE_INVALIDE, Empreintes.comparer(calculee, "md5:" + calculee.drop(3)))
        assertEquals(Verdict.IDENTIQUE, Empreintes.comparer(calculee, calculee.uppercase().chunked(2).joinToString(":")))
        assertEquals(Verdict.DIFFERENT, Empreintes.comparer(calculee, "ba".repeat(32)))
    }

    @Test
    fun taillesAuxBornes() {
        // Steps of 1000 with one decimal and a comma: 1 500 000 gives 1,5 Mo; under 1000 the byte
        // count stays exact.
        assertEquals("999 octets", Empreintes.tailleLisible(999))
        assertEquals("1,0 ko", Empreintes.tailleLisible(1_000))
        assertEquals("1,5 Mo", Empreintes.tailleLisible(1_500_000))
        assertEquals("1,0 Go", Empreintes.tailleLisible(1_000_000_000))
        assertEquals("2,5 To", Empreintes.tailleLisible(2_500_000_000_000))
        assertEquals("0 octets", Empreintes.tailleExacte(0))
        assertEquals("999 octets", Empreintes.tailleExacte(999))
        assertEquals("1 000 octets", Empreintes.tailleExacte(1_000))
        assertEquals("12 345 678 octets", Empreintes.tailleExacte(12_345_678))
    }
}
