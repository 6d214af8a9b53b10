/*
 * Shows a Compose screen that hashes a chosen or received file and its signing certificate, then
 * compares each SHA-256 with a value typed by the user. VIEW and SEND intents and the document
 * picker all feed a URI into analyser. analyser sets Etat flags, runs Analyse.lire on the IO
 * dispatcher and stores either a Fiche or an error message. Because Etat's fields are Compose
 * state, each assignment recomposes Ecran, which then shows a spinner, the error or the Resultat
 * card. URIs coming from intents are parked in etat.aAnalyser, so the composable, which owns the
 * coroutine scope, is the one that starts the work.
 */
package fr.evvania.verifapk

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.evvania.verifapk.noyau.Empreintes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Activité principale. Le fichier à analyser peut arriver par ACTION_VIEW
 * ou par ACTION_SEND.
 */
class MainActivity : ComponentActivity() {

    /**
     * Held by the activity rather than remembered in composition, so onCreate, onNewIntent and
     * Ecran all read and write the same instance.
     */
    private val etat = Etat()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(colorScheme = PALETTE) {
                Surface(modifier = Modifier.fillMaxSize()) {
                    Ecran(etat)
                }
            }
        }
        // The URI is only parked in state; Ecran picks it up when it composes and launches the
        // analysis.
        uriDeLIntent(intent)?.let { etat.aAnalyser = it }
    }

    /** Nouvel envoi (SEND/VIEW) alors que l'activité est déjà au premier plan. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Uses the same handoff as onCreate; the new analysis clears whatever result or error was
        // shown before.
        uriDeLIntent(intent)?.let { etat.aAnalyser = it }
    }

    /**
     * Only VIEW and SEND yield a URI; any other action, a null intent or a missing extra returns
     * null, and nothing is analysed.
     */
    private fun uriDeLIntent(intent: Intent?): Uri? {
        return when (intent?.action) {
            Intent.ACTION_VIEW -> intent.data
            Intent.ACTION_SEND ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // From API 33 the typed overload is used; on older versions the untyped call's
                    // result is inferred as Uri from the return type.
                    intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra(Intent.EXTRA_STREAM)
                }
            else -> null
        }
    }
}


private val PALETTE = darkColorScheme(
    primary = Color(0xFF8AB4F8),
    onPrimary = Color(0xFF0B1324),
    background = Color(0xFF121418),
    onBackground = Color(0xFFE6E8EC),
    surface = Color(0xFF121418),
    onSurface = Color(0xFFE6E8EC),
    surfaceVariant = Color(0xFF1C1F26),
    onSurfaceVariant = Color(0xFFB4B8C2),
    outline = Color(0xFF3A3F4B),
)

/**
 * Green marks a match, red marks a mismatch or an error, and orange marks warnings such as an
 * unsigned file or an incomplete entry.
 */
private val VERT = Color(0xFF7BD88F)
private val ROUGE = Color(0xFFFF7B72)
private val ORANGE = Color(0xFFE3B341)

@Composable
private fun Ecran(etat: Etat) {
    val contexte = LocalContext.current
    val scope = rememberCoroutineScope()

    // URI en attente : consommée puis analysée une seule fois.
    etat.aAnalyser?.let {
        // Cleared before calling analyser, so the recomposition triggered by this write, and any
        // later one, finds null and does not start a second analysis of the same URI.
        etat.aAnalyser = null
        analyser(etat, scope, contexte, it)
    }

    // Picked documents bypass aAnalyser and go straight to analyser; a cancelled picker returns
    // null and changes nothing.
    val choisir = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) analyser(etat, scope, contexte, uri)
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text("Vérif APK", fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Text(
            "Empreintes d'un fichier et de son certificat de signature. " +
                "Rien n'est enregistré, rien n'est envoyé.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp
        )

        Button(
            onClick = { choisir.launch(arrayOf("*/*")) },
            enabled = !etat.enCours
        ) { Text("Choisir un fichier à analyser") }

        if (etat.enCours) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                CircularProgressIndicator(Modifier.width(22.dp).height(22.dp), strokeWidth = 2.dp)
                Text("Lecture du fichier…")
            }
        }
        etat.erreur?.let { Text(it, color = ROUGE) }
        etat.fiche?.let { Resultat(it, etat) }

        Spacer(Modifier.height(8.dp))
        HorizontalDivider()
        Text(
            "L'empreinte du fichier identifie exactement cette version : " +
                "elle change à chaque nouvelle version. L'empreinte du " +
                "certificat identifie l'éditeur : elle reste la même pour " +
                "toutes les versions qu'il signe. Comparez les deux à celles " +
                "publiées par l'éditeur.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp
        )
    }
}

private fun analyser(
    etat: Etat,
    scope: CoroutineScope,
    contexte: Context,
    uri: Uri
) {
    // Reset before launching, so the previous result and error disappear and the spinner shows at
    // once.
    etat.enCours = true
    etat.erreur = null
    etat.fiche = null
    scope.launch {
        try {
            // Copying and hashing block the thread, so they run on IO; the assignment itself
            // happens back on the scope's dispatcher, where Compose state is written.
            etat.fiche = withContext(Dispatchers.IO) {
                Analyse.lire(contexte, uri)
            }
        } catch (e: Exception) {
            // An exception without a message shows its class name instead, e.g. "Lecture
            // impossible : IOException".
            etat.erreur = "Lecture impossible : ${e.message ?: e.javaClass.simpleName}"
        } finally {
            // Runs after both success and failure, which hides the spinner and re-enables the
            // picker button.
            etat.enCours = false
        }
    }
}

@Composable
private fun Resultat(fiche: Fiche, etat: Etat) {
    Card(
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant
        )
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(fiche.nom, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            Text(
                Empreintes.tailleLisible(fiche.taille).let { lisible ->
                    val exact = Empreintes.tailleExacte(fiche.taille)
                    // If both size formats give the same text, it is shown once; otherwise the
                    // readable form comes first, followed by the exact one after a dash.
                    if (lisible == exact) exact else "$lisible  —  $exact"
                },
                fontSize = 16.sp
            )

            HorizontalDivider()
            // The expected hash lives in Etat rather than in the card, and analyser never resets
            // it, so it stays in place to check against the next file.
            Empreinte(
                titre = "SHA-256 du fichier",
                valeur = fiche.sha256Fichier,
                attendu = etat.attenduFichier
            ) { etat.attenduFichier = it }

            HorizontalDivider()
            val certificat = fiche.certificat
            if (certificat == null) {
                Text(
                    "Pas de certificat de signature (ce fichier n'est pas un APK signé).",
                    color = ORANGE,
                    fontWeight = FontWeight.Medium
                )
            } else {
                Empreinte(
                    titre = "SHA-256 du certificat de signature",
                    valeur = certificat.sha256,
                    attendu = etat.attenduCertificat
                ) { etat.attenduCertificat = it }
                Detail("Signataire", certificat.sujet)
                Detail(
                    "Validité",
                    "du ${certificat.validDu} au ${certificat.validAu}"
                )
                Detail("Schéma de signature", certificat.schema)
                certificat.paquet?.let { Detail("Paquet", it) }
                // The version line appears if either part is known, and a missing part prints as
                // "?"; e.g. no name and code 42 gives "? (code 42)".
                if (certificat.versionNom != null || certificat.versionCode != null) {
                    Detail(
                        "Version",
                        "${certificat.versionNom ?: "?"} " +
                            "(code ${certificat.versionCode ?: "?"})"
                    )
                }
            }
        }
    }
}

@Composable
private fun Detail(libelle: String, valeur: String) {
    Column {
        Text(libelle, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        // Lets the user select the text by hand, in addition to the copy buttons on the hashes.
        SelectionContainer {
            Text(valeur, fontSize = 14.sp)
        }
    }
}

@Composable
private fun Empreinte(
    titre: String,
    valeur: String,
    attendu: String,
    surChangement: (String) -> Unit
) {
    val contexte = LocalContext.current
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(titre, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        SelectionContainer {
            Text(valeur, fontFamily = FontFamily.Monospace, fontSize = 13.sp)
        }
        OutlinedButton(
            onClick = { copier(contexte, titre, valeur) }
        ) { Text("Copier") }
        // Multiple lines are allowed, so a pasted 64-character hash wraps instead of scrolling
        // sideways.
        OutlinedTextField(
            value = attendu,
            onValueChange = surChangement,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Empreinte attendue (facultatif)") },
            singleLine = false,
            minLines = 1
        )
        // The verdict is recomputed on every recomposition from the displayed hash and the typed
        // text; the matching rules live in Empreintes, and VIDE shows nothing.
        when (Empreintes.comparer(valeur, attendu)) {
            Empreintes.Verdict.VIDE -> Unit
            Empreintes.Verdict.IDENTIQUE -> Text(
                "✅ Identique",
                color = VERT,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            Empreintes.Verdict.DIFFERENT -> Text(
                "❌ Différent",
                color = ROUGE,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            Empreintes.Verdict.SAISIE_INVALIDE -> Text(
                "Saisie incomplète : un SHA-256 fait 64 caractères hexadécimaux.",
                color = ORANGE
            )
        }
    }
}

/**
 * The title becomes the clip label and the hash is set as a plain-text primary clip, which
 * replaces the current clipboard content.
 */
private fun copier(contexte: Context, libelle: String, valeur: String) {
    val presse = contexte.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    presse.setPrimaryClip(ClipData.newPlainText(libelle, valeur))
}
