// Stand-in for Anko's AnkoInternals.internalStartActivity.
package org.jetbrains.anko.internals

import android.app.Activity
import android.content.Context
import android.content.Intent
import java.io.Serializable

object AnkoInternals {
    @JvmStatic
    fun internalStartActivity(ctx: Context, activity: Class<out Activity>, params: Array<out Pair<String, Any?>>) {
        val intent = Intent(ctx, activity)
        for ((key, value) in params) {
            // Numbers, Boolean and String are Serializable; the Bundle keeps the same boxed object.
            require(value == null || value is Serializable) {
                "Intent extra $key has unsupported type ${value?.javaClass?.name}"
            }
            intent.putExtra(key, value as Serializable?)
        }
        if (ctx !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
    }
}
