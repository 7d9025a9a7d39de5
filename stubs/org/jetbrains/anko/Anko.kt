/*
 * Stand-in for the parts of Anko (org.jetbrains.anko) that the app calls; Anko is served by no
 * registry. Dialogs are android.app.AlertDialog, background work runs on a plain executor.
 */
package org.jetbrains.anko

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.Future

class AlertBuilder<D : DialogInterface>(context: Context) {
    val builder = AlertDialog.Builder(context)

    fun positiveButton(textResource: Int, onClicked: (DialogInterface) -> Unit) {
        builder.setPositiveButton(textResource) { dialog, _ -> onClicked(dialog) }
    }

    fun negativeButton(textResource: Int, onClicked: (DialogInterface) -> Unit) {
        builder.setNegativeButton(textResource) { dialog, _ -> onClicked(dialog) }
    }

    fun show() {
        builder.show()
    }
}

fun Context.alert(message: CharSequence, title: CharSequence? = null,
                  init: (AlertBuilder<DialogInterface>.() -> Unit)? = null) =
        AlertBuilder<DialogInterface>(this).apply {
            builder.setMessage(message).setTitle(title)
            init?.invoke(this)
        }

fun Context.alert(messageResource: Int, titleResource: Int? = null,
                  init: (AlertBuilder<DialogInterface>.() -> Unit)? = null) =
        alert(getString(messageResource), titleResource?.let { getString(it) }, init)

fun Context.selector(title: CharSequence?, items: List<CharSequence>, onClick: (DialogInterface, Int) -> Unit) {
    AlertDialog.Builder(this).setTitle(title).setItems(items.toTypedArray(), onClick).show()
}

class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

/**
 * With one thread, tasks run one at a time in submission order, whereas Anko's doAsync uses a pool
 * of several threads.
 */
private val executor = Executors.newSingleThreadExecutor()

fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return executor.submit<Unit> {
        try {
            context.task()
        } catch (e: Throwable) {
            Log.e("anko", "doAsync task failed", e)
        }
    }
}

/** Runs [f] on the main thread, unless the receiver is gone or is an activity that is finishing. */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val ref = weakRef.get() ?: return false
    // Anko's uiThread has no such check; in Anko, activityUiThread is the one that skips finishing
    // activities.
    if ((ref as? Activity)?.isFinishing == true) return false
    if (Looper.myLooper() == Looper.getMainLooper()) f(ref) else Handler(Looper.getMainLooper()).post { f(ref) }
    return true
}
