package fr.evvania.verifapk

import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Parcours de l'écran principal, lancé comme par l'utilisateur. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    private val contexte = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun ouvertureParLeLanceurMontreLEcranSansResultat() {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(contexte, MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(intent).use {
            compose.onNodeWithText("Vérif APK").assertExists()
            compose.onNodeWithText("Choisir un fichier à analyser").assertIsEnabled()
            compose.onNodeWithText("L'empreinte du fichier", substring = true).assertExists()
            compose.onNodeWithText("SHA-256 du fichier").assertDoesNotExist()
        }
    }
}
