/*
 * Forwards the current power-save mode to the activity on each broadcast. The intent is ignored,
 * and the mode is queried fresh from PowerManager every time.
 */
package app.ixmebex

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import com.dravevio.chat.activities.MainActivity

/** Pil tasarrufu durumunu aktiviteye iletir. */
class PowerSaverReceiver(val activity: MainActivity) : BroadcastReceiver() {
	override fun onReceive(context: Context, intent: Intent) {
		try {
			val powerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
			activity.updatePowerSaver(powerManager.isPowerSaveMode)
		} catch (e: Exception) { }
	}
}
