/*
 * Drives MainActivity under Robolectric the way a user would. Each test launches it through an
 * intent resolved from the manifest, waits for Compose text to appear, then checks what the screen
 * shows. Files come from the app cache directory, from the Apks fixtures, or from the in-process
 * Fournisseur content provider, whose static map a test fills before registering it. Later intents
 * reach the running activity through onNewIntent, to check which of them replace the displayed
 * analysis.
 */
package fr.evvania.verifapk

import android.app.Activity
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileNotFoundException

/** Parcours de l'écran principal, lancé comme par l'utilisateur. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * The rule starts no activity itself; each test launches one with ActivityScenario and the
     * rule works on the Compose content then on screen.
     */
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    private val contexte = ApplicationProvider.getApplicationContext<Context>()

    /** Fournisseur de contenu d'essai : « content://essai/<clé> » sert un fichier et son nom. */
    class Fournisseur : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply {
                // A known key yields exactly one row holding the display name; an unknown key
                // yields an empty cursor.
                fichiers[uri.lastPathSegment]?.let { addRow(arrayOf(it.first)) }
            }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            // Unknown keys throw FileNotFoundException, whose class name
            // fichierIlisibleMontreLErreur expects in the error text.
            val fichier = fichiers[uri.lastPathSegment]?.second ?: throw FileNotFoundException()
            return ParcelFileDescriptor.open(fichier, ParcelFileDescriptor.MODE_READ_ONLY)
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

        companion object {
            val fichiers = mutableMapOf<String, Pair<String, File>>()
        }
    }

    /** Lance l'activité que le manifeste désigne pour cet intent. */
    private fun lancer(intent: Intent): ActivityScenario<MainActivity> {
        // setPackage limits resolution to this app, and !! fails the test if the manifest has no
        // matching filter; setClassName then makes the same mutated intent explicit for
        // ActivityScenario.
        val cible = contexte.packageManager.resolveActivity(intent.setPackage(contexte.packageName), 0)!!
        return ActivityScenario.launch(intent.setClassName(contexte, cible.activityInfo.name))
    }

    /** Intent reçu alors que l'activité est déjà au premier plan (onNewIntent). */
    private fun nouvelIntent(scenario: ActivityScenario<MainActivity>, intent: Intent) =
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent) }

    /**
     * Data and type are set in one call because Intent.setData alone clears the type and setType
     * alone clears the data.
     */
    private fun voir(uri: Uri) = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/octet-stream")
    private fun voir(fichier: File) = voir(Uri.fromFile(fichier))

    /**
     * waitUntil throws once 10 000 ms pass with no matching node, so a missing result fails the
     * test instead of hanging.
     */
    private fun attendre(texte: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(texte, substring).fetchSemanticsNodes().isNotEmpty()
    }

    private fun fichier(nom: String, contenu: ByteArray) =
        File(contexte.cacheDir, nom).apply { writeBytes(contenu) }

    @Test
    fun ouvertureParLeLanceurMontreLEcranSansResultat() {
        // A launcher intent carries no data, so only the idle screen may show: button enabled,
        // explanation present, no file hash section.
        lancer(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).use {
            compose.onNodeWithText("Vérif APK").assertExists()
            compose.onNodeWithText("Choisir un fichier à analyser").assertIsEnabled()
            compose.onNodeWithText("L'empreinte du fichier", substring = true).assertExists()
            compose.onNodeWithText("SHA-256 du fichier").assertDoesNotExist()
        }
    }

    @Test
    fun fichierChoisiDansLeSelecteurEstAnalyse() {
        // 1500 bytes cycling through 0..255, so the size shows both rounded (1,5 ko) and exact (1
        // 500 octets).
        val contenu = ByteArray(1500) { it.toByte() }
        Fournisseur.fichiers["f1"] = "rapport.bin" to fichier("f1", contenu)
        Robolectric.setupContentProvider(Fournisseur::class.java, "essai")
        lancer(Intent(Intent.ACTION_MAIN)).use { scenario ->
            lateinit var activite: Activity
            scenario.onActivity { activite = it }
            fun choisir(resultat: Int, uri: Uri?) {
                compose.onNodeWithText("Choisir un fichier à analyser").performClick()
                compose.waitForIdle()
                val demande = shadowOf(activite).nextStartedActivityForResult.intent
                assertEquals(Intent.ACTION_OPEN_DOCUMENT, demande.action)
                assertEquals("*/*", demande.type)
                shadowOf(activite).receiveResult(demande, resultat, uri?.let { Intent().setData(it) })
            }
            choisir(Activity.RESULT_OK, Uri.parse("content://essai/f1"))
            attendre(Apks.sha256(contenu))
            compose.onNodeWithText("rapport.bin").assertExists()
            compose.onNodeWithText("1,5 ko  —  1 500 octets").assertExists()
            compose.onNodeWithText("SHA-256 du fichier").assertExists()

            // A cancelled pick carries no data; the previous name and hash must stay on screen.
            choisir(Activity.RESULT_CANCELED, null)
            compose.waitForIdle()
            compose.onNodeWithText("rapport.bin").assertExists()
            compose.onNodeWithText(Apks.sha256(contenu)).assertExists()
        }
    }

    @Test
    fun apkSigneeMontreSonCertificat() {
        // Each APK is signed with a single scheme, so the scheme label shown must be that one;
        // certificate and manifest values come from the Apks fixtures.
        for ((schemas, nom) in listOf(intArrayOf(1) to "v1", intArrayOf(2) to "v2", intArrayOf(3) to "v3")) {
            lancer(voir(Apks.signee(*schemas))).use {
                attendre(Apks.sha256Certificat)
                compose.onNodeWithText("SHA-256 du certificat de signature").assertExists()
                compose.onNodeWithText("CN=Essai,O=Evvania,C=FR").assertExists()
                compose.onNodeWithText("du 01/01/2026 au 30/12/2035").assertExists()
                compose.onNodeWithText(nom).assertExists()
                compose.onNodeWithText("fr.evvania.essai").assertExists()
                compose.onNodeWithText("1.2.3 (code 42)").assertExists()
            }
        }
    }

    @Test
    fun fichierNonSigneMontreLAvisSansCertificat() {
        val texte = fichier("notes.txt", "bonjour".toByteArray())
        // A plain text file and an APK that was packaged but never signed must both be hashed and
        // shown with the no-certificate notice.
        for (f in listOf(texte, Apks.nonSignee)) {
            lancer(voir(f)).use {
                attendre(Apks.sha256(f.readBytes()))
                compose.onNodeWithText(f.name).assertExists()
                compose.onNodeWithText("Pas de certificat de signature (ce fichier n'est pas un APK signé).").assertExists()
                compose.onNodeWithText("SHA-256 du certificat de signature").assertDoesNotExist()
            }
        }
    }

    @Test
    fun fichierOuvertDepuisUneAutreApplication() {
        val infos = contexte.packageManager.getActivityInfo(ComponentName(contexte, MainActivity::class.java), 0)
        // singleTop is checked first because the rest relies on later intents reaching the running
        // instance through onNewIntent.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, infos.launchMode)
        val premier = fichier("premier.txt", "un".toByteArray())
        val second = fichier("second.txt", "deux".toByteArray())
        lancer(voir(premier)).use { scenario ->
            attendre(Apks.sha256(premier.readBytes()))
            val envoi = Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(second))
            nouvelIntent(scenario, envoi)
            attendre(Apks.sha256(second.readBytes()))
            compose.onNodeWithText("second.txt").assertExists()
            // "deux" is 4 bytes, confirming that the SEND intent's EXTRA_STREAM file replaced the
            // first one.
            compose.onNodeWithText("4 octets").assertExists()

            val autre = Intent(Intent.ACTION_EDIT, Uri.fromFile(premier))
            // An EDIT intent must leave the current analysis in place.
            nouvelIntent(scenario, autre)
            compose.waitForIdle()
            compose.onNodeWithText("second.txt").assertExists()
        }
        // A fresh launch with SEND and text/plain checks that shares are routed to the activity
        // and their stream analysed.
        val envoi = Intent(Intent.ACTION_SEND).setType("text/plain")
        lancer(envoi.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(premier))).use { attendre(Apks.sha256(premier.readBytes())) }
    }

    @Test
    fun fichierIlisibleMontreLErreur() {
        lancer(voir(File(contexte.cacheDir, "absent.apk"))).use {
            attendre("Lecture impossible : ", substring = true)
            compose.onNodeWithText("absent.apk (No such file or directory)", substring = true).assertExists()
            compose.onNodeWithText("Lecture du fichier…").assertDoesNotExist()
            compose.onNodeWithText("Choisir un fichier à analyser").assertIsEnabled()
        }
        // The key "inconnu" is absent from fichiers, so openFile throws and the message names
        // FileNotFoundException.
        Robolectric.setupContentProvider(Fournisseur::class.java, "essai")
        lancer(voir(Uri.parse("content://essai/inconnu"))).use {
            attendre("Lecture impossible : FileNotFoundException")
        }
    }

    @Test
    fun empreinteSaisieEstCompareeEtGardeePourLeFichierSuivant() {
        val apk = Apks.signee(2)
        val hash = Apks.sha256(apk.readBytes())
        lancer(voir(apk)).use { scenario ->
            attendre(Apks.sha256Certificat)
            // Two fields share this label: index 0 takes the file hash, index 1 the signing
            // certificate hash.
            val champs = compose.onAllNodesWithText("Empreinte attendue (facultatif)")
            // Replaces the field text, then requires the expected verdict exactly once and the
            // other two not at all; null means none appears.
            fun saisir(champ: Int, texte: String, verdict: String?) {
                champs[champ].performTextReplacement(texte)
                for (v in listOf("✅ Identique", "❌ Différent", "Saisie incomplète : ")) {
                    assertEquals(v, if (v == verdict) 1 else 0,
                        compose.onAllNodesWithText(v, substring = true).fetchSemanticsNodes().size)
                }
            }
            // In order: a prefixed, uppercase, colon-separated hash matches; 64 'f' is different;
            // 40 characters is incomplete; 64 'g' is not hex; empty input shows no verdict.
            saisir(0, "SHA256:" + hash.uppercase().chunked(2).joinToString(":"), "✅ Identique")
            saisir(0, "f".repeat(64), "❌ Différent")
            saisir(0, hash.take(40), "Saisie incomplète : ")
            saisir(0, "g".repeat(64), "Saisie incomplète : ")
            saisir(0, "", null)
            saisir(1, "sha-256: " + Apks.sha256Certificat.chunked(4).joinToString(" "), "✅ Identique")

            // The v3 APK uses the same key, so the certificate entry kept in field 1 must still
            // read as identical for the new file.
            val autre = voir(Apks.signee(3))
            nouvelIntent(scenario, autre)
            attendre("v3")
            compose.onNodeWithText("✅ Identique").assertExists()
        }
    }

    @Test
    fun copierMetLEmpreinteDansLePressePapiers() {
        val f = fichier("copie.txt", "à copier".toByteArray())
        lancer(voir(f)).use {
            attendre(Apks.sha256(f.readBytes()))
            compose.onNodeWithText("Copier").performClick()
            val clip = contexte.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
            assertEquals("SHA-256 du fichier", clip.description.label)
            assertEquals(Apks.sha256(f.readBytes()), clip.getItemAt(0).text)
        }
    }
}
