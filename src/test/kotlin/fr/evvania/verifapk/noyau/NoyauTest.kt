/*
 * Tests the core readers against real apksigner output. CertificatApk.lire is run on APK copies
 * altered byte by byte. Sha256Flux.calculer is run on a stream that returns short reads.
 */
package fr.evvania.verifapk.noyau

import fr.evvania.verifapk.Apks
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FilterInputStream

/** Règles du noyau sur lesquelles reposent les analyses. */
class NoyauTest {

    private fun copie(octets: ByteArray) = File.createTempFile("apk", ".apk").apply { writeBytes(octets) }

    /**
     * Index of the first match; first throws NoSuchElementException if the pattern never occurs.
     */
    private fun position(octets: ByteArray, motif: ByteArray) =
        (0..octets.size - motif.size).first { i -> motif.indices.all { octets[i + it] == motif[it] } }

    @Test
    fun leSchemaLePlusRecentDuBlocLEmporte() {
        val resultat = CertificatApk.lire(Apks.signee(2, 3))!!
        assertEquals("v3", resultat.schema)
        assertEquals(Apks.sha256Certificat, resultat.certificats.single().sha256Hex)
    }

    @Test
    fun blocMalFormeOuCertificatIlisibleRepliSurMetaInf() {
        val apk = Apks.signee(1, 2).readBytes()
        // Longueur des signataires v2 hors limites : le bloc est rejeté.
        val tronque = apk.copyOf()
        // The four bytes after the located marker become FF FF FF 7F, which as a little-endian int
        // is 2147483647, far past the file size.
        val v2 = position(tronque, byteArrayOf(0x1a, 0x87.toByte(), 0x09, 0x71)) + 4
        byteArrayOf(-1, -1, -1, 0x7f).copyInto(tronque, v2)
        assertEquals("v1", CertificatApk.lire(copie(tronque))!!.schema)
        // Certificat DER du bloc abîmé : aucun certificat v2 exploitable.
        val abime = apk.copyOf()
        // Zeroes the first byte of the certificate's first occurrence; v1 must still be reported.
        abime[position(abime, File(Apks.dossier, "cert.der").readBytes())] = 0
        assertEquals("v1", CertificatApk.lire(copie(abime))!!.schema)
    }

    @Test
    fun signatureEocdDansLeCommentaireZipNeTrompePasLaRecherche() {
        val apk = Apks.signee(2).readBytes()
        val commentaire = byteArrayOf(0x50, 0x4b, 0x05, 0x06) + ByteArray(26)
        // Sets the comment length's low byte to 30, the size of the appended bytes, which start
        // like an end-of-central-directory record.
        apk[apk.size - 2] = commentaire.size.toByte()
        assertEquals("v2", CertificatApk.lire(copie(apk + commentaire))!!.schema)
    }

    @Test
    fun sha256FluxCopieExactementCeQuIlHache() {
        val donnees = ByteArray(100_000) { (it * 31).toByte() }
        // Lectures partielles, comme celles d'un flux réseau ou d'un fournisseur de contenu.
        val flux = object : FilterInputStream(ByteArrayInputStream(donnees)) {
            // At most 1000 bytes per read, under the 4096-byte buffer, so calculer must handle
            // partial reads.
            override fun read(b: ByteArray, off: Int, len: Int) = super.read(b, off, minOf(len, 1000))
        }
        val sortie = ByteArrayOutputStream()
        val resultat = Sha256Flux.calculer(flux, sortie, tampon = 4096)
        assertArrayEquals(donnees, sortie.toByteArray())
        assertEquals(donnees.size.toLong(), resultat.taille)
        assertEquals(Apks.sha256(donnees), resultat.hex)
    }
}
