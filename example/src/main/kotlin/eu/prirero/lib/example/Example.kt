package eu.prirero.lib.example

import androidx.compose.runtime.AbstractApplier
import androidx.compose.runtime.Composition
import androidx.compose.runtime.Recomposer
import eu.prirero.lib.ksafe.KSafe
import eu.prirero.lib.ksafe.compose.mutableStateOf
import eu.prirero.lib.ksafe.compose.rememberKSafeState
import eu.prirero.lib.kvault.GetDirectAction
import eu.prirero.lib.kvault.KVault
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * Keeps each `key value` pair of the command line in the vault (encrypted) and in a KSafe-backed
 * Compose state, printing what each read finds: `pin 1234 name ada`.
 */
fun main(args: Array<String>) {
    if (args.isEmpty() || args.size % 2 != 0) {
        println("usage: key value [key value ...]")
        return
    }
    val vault = KVault()
    val ksafe = KSafe(vault)
    for ((key, value) in args.toList().chunked(2).map { it[0] to it[1] }) {
        runBlocking {
            println("$key: the vault held ${GetDirectAction(vault, key, null, encrypted = true).run<String?>()}")
            vault.putString(key, value, isSensitive = true)
            println("$key: the vault now holds ${GetDirectAction(vault, key, null, encrypted = true).run<String?>()}")
        }

        // The states keep their own key: a plain KSafe write would drop the vault's encrypted entry.
        val stateKey = "state.$key"
        var kept by ksafe.mutableStateOf("", key = stateKey)
        println("$key: the KSafe state held \"$kept\"")
        kept = value
        runBlocking { ksafe.getFlow(stateKey, "").first { it == value } }
        println("$key: a remembered state shows \"${showRemembered(ksafe, stateKey)}\"")
    }
}

/** The Compose host's part: one composition over no UI, read once and disposed. */
private fun showRemembered(ksafe: KSafe, key: String): String = runBlocking {
    val recomposer = Recomposer(coroutineContext)
    val composition = Composition(NoUiApplier, recomposer)
    var shown = ""
    composition.setContent {
        val remembered by ksafe.rememberKSafeState("", key = key)
        shown = remembered
    }
    composition.dispose()
    recomposer.cancel()
    shown
}

private object NoUiApplier : AbstractApplier<Unit>(Unit) {
    override fun insertTopDown(index: Int, instance: Unit) = Unit
    override fun insertBottomUp(index: Int, instance: Unit) = Unit
    override fun remove(index: Int, count: Int) = Unit
    override fun move(from: Int, to: Int, count: Int) = Unit
    override fun onClear() = Unit
}
