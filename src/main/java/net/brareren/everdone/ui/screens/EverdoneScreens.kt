/*
 * Holds two start-up screens: a splash that calls its callback after a fixed pause, and an
 * onboarding form that collects a name and an optional description. Both take their actions as
 * callbacks and keep no state beyond the form's own text.
 */
package net.brareren.everdone.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import net.brareren.everdone.R

/**
 * The brand mark shown while the app starts; [onFinished] moves on to the gate after a short
 * pause.
 */
@Composable
fun EverdoneSplash(onFinished: () -> Unit) {
    // rememberUpdatedState lets the effect call the newest onFinished passed in, even if the
    // caller recomposes with a new lambda during the pause, without restarting the timer.
    val finish by rememberUpdatedState(onFinished)
    // Keyed on Unit, the effect runs once while the splash stays composed; if the splash leaves
    // composition before the 700 ms pass, the coroutine is cancelled and finish is not called.
    LaunchedEffect(Unit) {
        delay(700)
        finish()
    }
    Column(
        Modifier.fillMaxSize().padding(32.dp).testTag("splash"),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The mark is decorative, so it has no content description.
        Image(painterResource(R.drawable.ic_everdone_mark), null, Modifier.size(96.dp))
        Text(stringResource(R.string.brand_uppercase), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.SemiBold)
        Text(stringResource(R.string.splash_tagline), style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
    }
}

/**
 * First start: the name (required) and a few words about the person start the journal;
 * [onImport] restores a backup instead.
 */
@Composable
fun OnboardingScreen(onImport: () -> Unit, onCreate: (String, String) -> Unit) {
    // Both fields use rememberSaveable, so typed text survives rotation; they go to onCreate as
    // typed, without trimming.
    var name by rememberSaveable { mutableStateOf("") }
    var about by rememberSaveable { mutableStateOf("") }
    // The column scrolls so the fields and buttons stay reachable on small screens or with the
    // keyboard open.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Decorative hero image scaled to the full width.
        Image(painterResource(R.drawable.everdone_mountain_hero), null, Modifier.fillMaxWidth())
        Text(stringResource(R.string.onboarding_title), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.SemiBold)
        Text(stringResource(R.string.onboarding_subtitle), style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            label = { Text(stringResource(R.string.your_name)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("onboarding-name"),
        )
        // The description may be left empty; only the name gates the button.
        OutlinedTextField(
            value = about,
            onValueChange = { about = it },
            label = { Text(stringResource(R.string.about_you_optional)) },
            minLines = 3,
            modifier = Modifier.fillMaxWidth().testTag("onboarding-about"),
        )
        // A blank name starts nothing: the profile needs one.
        Button(
            onClick = { onCreate(name, about) },
            enabled = name.isNotBlank(),
            modifier = Modifier.fillMaxWidth().testTag("onboarding-begin"),
        ) { Text(stringResource(R.string.begin_story)) }
        // Restore is available whatever has been typed, and the form's text is not passed to it.
        TextButton(onImport, Modifier.fillMaxWidth().testTag("onboarding-restore")) {
            Text(stringResource(R.string.backup_restore))
        }
    }
}
