package fr.evvania.verifapk

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** État global de l'interface : un fichier à analyser, le résultat, la comparaison. */
class Etat {
    /**
     * These are Compose state, so assigning any property recomposes whatever reads it.
     */
    var aAnalyser by mutableStateOf<Uri?>(null)
    var enCours by mutableStateOf(false)
    var fiche by mutableStateOf<Fiche?>(null)
    var erreur by mutableStateOf<String?>(null)

    // Empreintes attendues, vides par défaut.
    var attenduFichier by mutableStateOf("")
    var attenduCertificat by mutableStateOf("")
}
