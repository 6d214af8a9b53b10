package fr.evvania.verifapk

/** Résultat d'une analyse, tel que présenté à l'écran. */
class Fiche(
    val nom: String,
    val taille: Long,
    val sha256Fichier: String,
    /** null si aucun certificat n'a pu être lu. */
    val certificat: Certificat?,
) {
    /**
     * Exists only when a certificate was read. The package fields can still be null on their own.
     */
    class Certificat(
        val sha256: String,
        val sujet: String,
        val validDu: String,
        val validAu: String,
        /** Schéma(s) de signature. */
        val schema: String,
        /** Paquet et version, si le PackageManager sait lire l'archive. */
        val paquet: String?,
        val versionNom: String?,
        val versionCode: Long?,
    )
}
