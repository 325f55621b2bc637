/*
 * Routes Flutter method-channel calls to native Android work, with the set of accepted methods
 * picked by the kind number given at construction. Kind 0 reads clipboard content URIs, 1 handles
 * the assistant role and the wake service, 2 runs focus sessions, 3 reports usage and notification
 * access and opens settings screens, 4 opens web links, 5 feeds home and lock-screen widgets, and
 * any other kind handles update info and installation. Most branches reply at once, while
 * clipboard reads, day stats, flushes and installs hand the Result to a new Thread and send no
 * reply here. Shared state lives in SharedPreferences files ("jarvis_wake", "content_watcher",
 * "focus", "jarvis_update", widget prefs), on the activity, and on UpdateInstaller. Several values
 * (pendingOpenTarget, off_by_user, upd_error) are cleared once read, so Dart sees each of them
 * only once.
 */
package app.background

import android.app.AppOpsManager
import android.app.role.RoleManager
import android.appwidget.AppWidgetManager
import android.content.ActivityNotFoundException
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Process
import android.provider.Settings
import app.background.NotificationFactory.isAssistantRoleHeld
import app.background.NotificationFactory.requestPinWidget
import app.background.NotificationFactory.startForegroundServiceCompat
import app.background.NotificationFactory.unsafeCheckOp
import app.background.WidgetUtils.createNotificationChannels
import app.background.WidgetUtils.getWidgetPrefs
import app.background.WidgetUtils.isAccessibilityEnabled as watching
import app.background.WidgetUtils.saveWidgetData
import app.background.WidgetUtils.updateLockScreen
import app.tasks.JobTask
import app.usage.DaysTask
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import press.newpoint.jarvis.jarvis_app.DayWidget
import press.newpoint.jarvis.jarvis_app.MainActivity
import press.newpoint.jarvis.jarvis_app.MediaAccess
import press.newpoint.jarvis.jarvis_app.ProgressWidget
import press.newpoint.jarvis.jarvis_app.TodayWidget
import press.newpoint.jarvis.jarvis_app.WakeService
import java.time.LocalDate
import java.util.Collections

/**
 * One instance serves one channel, and kind decides which method set onMethodCall accepts; any
 * kind outside 0–5 lands in the update branch.
 */
class MethodRouter(val activity: MainActivity, val kind: Int) : MethodChannel.MethodCallHandler {

    /**
     * The suppression covers the whole method, including the older-SDK calls in the update branch.
     */
    @Suppress("DEPRECATION")
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Dispatch is two-level, by kind and then by call.method, and an unknown method in any set
        // ends in notImplemented.
        when (kind) {
            // Kind 0 knows only "read", and every other name gets notImplemented.
            0 -> if (call.method == "read") {
                // primaryClip can be null when nothing is copied, and the item count then falls
                // back to 0, so the range is empty and the URI list too.
                val clip = activity.getSystemService(ClipboardManager::class.java)?.primaryClip
                // Only items carrying a content-scheme URI survive. Example: a text item, a
                // content URI and a file URI give a list of one.
                val uris = (0 until (clip?.itemCount ?: 0))
                    .mapNotNull { clip?.getItemAt(it)?.uri }
                    .filter { it.scheme == "content" }
                // Reading happens off the calling thread, and BackgroundTask gets the Result
                // together with 0, so no reply is sent from here.
                Thread(BackgroundTask(uris, activity, result, 0)).start()
            } else result.notImplemented()
            5 -> when (call.method) {
                "setTexts" -> {
                    // Null arguments become an empty map and nothing is written. Each key k is
                    // stored as "txt_k", and a null value passed to putString removes that key.
                    val texts = call.arguments as Map<String, Any?>? ?: emptyMap()
                    // One editor batches all keys, so apply writes them together.
                    val p = getWidgetPrefs(activity).edit()
                    for ((k, v) in texts) p.putString("txt_$k", v as String?)
                    p.apply()
                    // Notification channels, including the alarm channel, are set up on every
                    // setTexts call, after the texts are queued.
                    createNotificationChannels(activity)
                    FocusController.createAlarmChannel(activity)
                    result.success(null)
                }
                "update" -> {
                    // Null arguments become an empty map, which is still passed to saveWidgetData.
                    val data = call.arguments as Map<String, String>? ?: emptyMap()
                    saveWidgetData(activity, data)
                    result.success(null)
                }
                "isPinned" -> {
                    // Only DayWidget providers are counted, so a home screen holding only Progress
                    // or Today widgets reports false.
                    val mgr = AppWidgetManager.getInstance(activity)
                    val ids = mgr.getAppWidgetIds(ComponentName(activity, DayWidget::class.java))
                    result.success(ids.isNotEmpty())
                }
                "pin" -> {
                    val mgr = AppWidgetManager.getInstance(activity)
                    // If the launcher cannot pin widgets, false is returned and no request is
                    // made.
                    val ok = if (!mgr.isRequestPinAppWidgetSupported) false
                        else {
                            // "progress" and "day" pick their widgets, and any other value,
                            // including a missing one, picks TodayWidget.
                            val cls = when (call.argument<String>("kind")) {
                                "progress" -> ProgressWidget::class.java
                                "day" -> DayWidget::class.java
                                else -> TodayWidget::class.java
                            }
                            // Whatever requestPinWidget returns is sent back as the answer.
                            requestPinWidget(mgr, ComponentName(activity, cls))
                        }
                    result.success(ok)
                }
                "lockEnabled" -> result.success(getWidgetPrefs(activity).getBoolean("lock_on", true))
                "setLockEnabled" -> {
                    // The default is true both here and in lockEnabled, so a missing flag or a
                    // null argument means enabled.
                    getWidgetPrefs(activity).edit().putBoolean("lock_on", call.arguments as Boolean? ?: true).apply()
                    // The lock screen is refreshed right after the new flag is queued.
                    updateLockScreen(activity)
                    result.success(null)
                }
                else -> result.notImplemented()
            }
            4 -> {
                // Открыть ссылку в браузере: только http/https с непустым хостом.
                val url = call.argument<String>("url") ?: ""
                // A missing url becomes an empty string, which parses with no scheme and is
                // rejected below.
                val uri = Uri.parse(url)
                if (call.method != "open" || uri.scheme !in listOf("http", "https") || uri.host.isNullOrEmpty()) {
                    result.success(false)
                    return
                }
                try {
                    // The BROWSABLE category limits targets to activities that accept browsable
                    // intents, and NEW_TASK starts them in their own task.
                    activity.startActivity(Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    result.success(true)
                } catch (_: ActivityNotFoundException) {
                    // With no matching activity the caller gets false instead of an exception.
                    result.success(false)
                }
            }
            1 -> {
                when (call.method) {
                    // Мы ли сейчас ассистент.
                    "isAssistant" -> {
                        // getSystemService may return null, and the answer is then false without
                        // asking about the role.
                        val rm = activity.getSystemService(RoleManager::class.java)
                        result.success(rm != null && isAssistantRoleHeld(rm))
                    }
                    // Пробуем экраны настроек по списку, берём первый открывшийся.
                    "openAssistantSettings" -> {
                        // Order sets priority: voice input settings first, then default apps, then
                        // the general settings screen.
                        val candidates = listOf(
                            Intent(Settings.ACTION_VOICE_INPUT_SETTINGS),
                            Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS),
                            Intent(Settings.ACTION_SETTINGS),
                        )
                        for (it in candidates) {
                            try {
                                // The first launch that does not throw ends the loop, and a
                                // failure moves on to the next candidate. If all fail, the reply
                                // is still success(null).
                                activity.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); break
                            } catch (_: Exception) { }
                        }
                        result.success(null)
                    }
                    // Цель перехода отдаём один раз и забываем.
                    "takeOpen" -> {
                        // The value is sent before it is cleared, so a second call returns null
                        // until the activity sets a new target.
                        result.success(activity.pendingOpenTarget)
                        activity.pendingOpenTarget = null
                    }
                    // Снимаем флаг ручного выключения и поднимаем сервис слуха.
                    "wakeStart" -> {
                        try {
                            // The flag is cleared before the service starts, so a later
                            // wakeTakeOffByUser reads false unless something sets it again.
                            activity.getSharedPreferences("jarvis_wake", 0).edit()
                                .putBoolean("off_by_user", false).apply()
                            // A failure in clearing the flag or starting the service is reported
                            // as error "wake" with the exception message.
                            startForegroundServiceCompat(activity, Intent(activity, WakeService::class.java))
                            result.success(null)
                        } catch (e: Exception) { result.error("wake", e.message, null) }
                    }
                    "wakeStop" -> {
                        // Stopping the service here leaves off_by_user untouched.
                        activity.stopService(Intent(activity, WakeService::class.java))
                        result.success(null)
                    }
                    // Вырублен ли слух вручную. Флаг сбрасывается после чтения.
                    "wakeTakeOffByUser" -> {
                        val prefs = activity.getSharedPreferences("jarvis_wake", 0)
                        val off = prefs.getBoolean("off_by_user", false)
                        // It is written back only when it was true, which avoids a needless write.
                        if (off) prefs.edit().putBoolean("off_by_user", false).apply()
                        result.success(off)
                    }
                    "wakeRunning" -> result.success(WakeService.running)
                    else -> result.notImplemented()
                }
            }
            3 -> when (call.method) {
                // Число дней из аргументов, по умолчанию 7, в пределах 1–10.
                "days" -> {
                    // Examples: missing gives 7, 0 gives 1, 30 gives 10.
                    val days = (call.argument<Int>("days") ?: 7).coerceIn(1, 10)
                    // DaysTask gets the Result together with 1 and runs on its own thread, so no
                    // reply is sent here.
                    Thread(DaysTask(activity, days, result, 1)).start()
                }
                "contentStatus" -> {
                    // The accessibility state is read once for the "watcher" field, and the nudge
                    // test below reads it again.
                    val watcher = watching(activity)
                    // Есть ли наш MediaAccess среди включённых слушателей уведомлений.
                    val listeners = Settings.Secure.getString(activity.contentResolver, "enabled_notification_listeners")
                    // The setting is a colon-separated list of flattened component names, and null
                    // gives false. Both package and class must match, so a class of the same name
                    // in another package does not count.
                    val media = listeners != null && listeners.split(':').any {
                        val name = ComponentName.unflattenFromString(it)
                        name != null && name.packageName == activity.packageName
                            && name.className == MediaAccess::class.java.name
                    }
                    // Просить включить наблюдателя: он нужен, выключен и сегодня ещё не просили.
                    val nudge = activity.getSharedPreferences("content_watcher", 0).getBoolean("wanted", false)
                        && !watching(activity)
                        && activity.getSharedPreferences("content_watcher", 0)
                            .getString("nudged", null) != LocalDate.now().toString()
                    // Dart receives three booleans: "watcher", "media" and "nudge".
                    result.success(mapOf(
                        "watcher" to watcher,
                        "media" to media,
                        "nudge" to nudge,
                    ))
                }
                "openAccessibility" -> {
                    activity.startActivity(Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS)
                        .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
                    result.success(null)
                }
                // Запоминаем, что сегодня уже просили включить наблюдателя.
                "watcherNudged" -> {
                    // The date string stored here is the one contentStatus compares with, so the
                    // nudge stays hidden until the local date changes.
                    activity.getSharedPreferences("content_watcher", 0).edit()
                        .putString("nudged", java.time.LocalDate.now().toString()).apply()
                    result.success(null)
                }
                "watcherDismiss" -> {
                    // With "wanted" false the nudge stays off until something sets it true again.
                    activity.getSharedPreferences("content_watcher", 0).edit()
                        .putBoolean("wanted", false).apply()
                    result.success(null)
                }
                "openMediaAccess" -> {
                    activity.startActivity(Intent(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
                        .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
                    result.success(null)
                }
                "isEmulator" -> result.success(
                    android.os.Build.HARDWARE in listOf("ranchu", "goldfish")
                        || android.os.Build.PRODUCT.startsWith("sdk_gphone")
                )
                "hasAccess" -> {
                    // The non-null assertion throws if the service is missing.
                    val appOps = activity.getSystemService(AppOpsManager::class.java)!!
                    // SDK 29 and later go through unsafeCheckOp, and earlier versions check the
                    // usage-stats op with checkOpNoThrow.
                    val mode = if (Build.VERSION.SDK_INT >= 29) {
                        unsafeCheckOp(appOps, Process.myUid(), activity.packageName)
                    } else {
                        @Suppress("DEPRECATION")
                        appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), activity.packageName)
                    }
                    // Only MODE_ALLOWED counts, so MODE_DEFAULT, MODE_IGNORED and errors all give
                    // false.
                    result.success(mode == AppOpsManager.MODE_ALLOWED)
                }
                "openSettings" -> {
                    activity.startActivity(Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS)
                        .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
                    result.success(null)
                }
                // Открыть страницу своего приложения в настройках.
                "openAppInfo" -> {
                    // The package-scheme URI with the app's own name points the details screen at
                    // this app.
                    val uri = android.net.Uri.fromParts("package", activity.packageName, null)
                    activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri))
                    result.success(null)
                }
                else -> result.notImplemented()
            }
            2 -> {
                // The raw arguments are kept for methods that send a bare value instead of a map
                // ("retire", "setNudge").
                val args = call.arguments
                when (call.method) {
                    "start" -> {
                        // Missing fields get defaults: id and task become empty strings, sphere
                        // "other", source "free" and minutes 0, while ref and selection may stay
                        // null.
                        val id = call.argument<String>("id") ?: ""
                        val task = call.argument<String>("task") ?: ""
                        val sphere = call.argument<String>("sphere") ?: "other"
                        val source = call.argument<String>("source") ?: "free"
                        val ref = call.argument<String>("ref")
                        val minutes = call.argument<Int>("minutes") ?: 0
                        // startAt в мс эпохи, по умолчанию — текущее время.
                        val startAt = call.argument<Number>("startAt")?.toLong() ?: System.currentTimeMillis()
                        val selection = call.argument<String>("selection")
                        // Whatever startFocus returns is sent back to Dart.
                        result.success(FocusController.startFocus(activity, id, task, sphere, source, ref, minutes, startAt, selection))
                    }
                    "pause" -> {
                        FocusController.pauseFocus(activity)
                        result.success(null)
                    }
                    "resume" -> {
                        FocusController.resumeFocus(activity)
                        result.success(null)
                    }
                    "retire" -> {
                        // The argument must be a String, and anything else throws
                        // ClassCastException.
                        FocusController.cancelFocusSession(activity, args as String)
                        result.success(null)
                    }
                    "cancel" -> {
                        FocusController.cancelFocus(activity)
                        result.success(null)
                    }
                    "end" -> {
                        FocusController.endFocus(activity)
                        result.success(null)
                    }
                    "result" -> {
                        // Missing fields default to an empty outcome, closed false and an empty
                        // ref list.
                        val outcome = call.argument<String>("outcome") ?: ""
                        val closed = call.argument<Boolean>("closed") ?: false
                        val refs = call.argument<List<String>>("closed_refs") ?: emptyList()
                        FocusController.recordFocusOutcome(activity, outcome, closed, refs)
                        result.success(null)
                    }
                    // Сброс накопленного — в отдельном потоке.
                    "flush" -> Thread(JobTask(
                        FlushTask(activity, result, 1),
                        activity.applicationContext,
                        6
                    )).start()
                    "state" -> {
                        // The focus snapshot is read straight from the "focus" preferences file.
                        val p = activity.getSharedPreferences("focus", 0)
                        // A missing status counts as "idle".
                        val status = p.getString("status", "idle") ?: "idle"
                        // Idle gives only status and nudge. Any other status gives the full
                        // session with defaults for missing keys, plus "actual" minutes from
                        // FocusController.
                        var base: Map<String, Any?> = if (status == "idle") mapOf(
                            "status" to "idle",
                            "nudge" to p.getBoolean("nudge", false),
                        ) else mapOf(
                            "status" to status,
                            "id" to p.getString("id", ""),
                            "task" to p.getString("task", ""),
                            "sphere" to p.getString("sphere", "other"),
                            "source" to p.getString("source", "free"),
                            "ref" to p.getString("ref", null),
                            "planned" to p.getInt("planned", 0),
                            "selection" to p.getString("selection", null),
                            "start" to p.getLong("start", 0L),
                            "endAt" to p.getLong("endAt", 0L),
                            "pausedAt" to p.getLong("pausedAt", 0L),
                            "actual" to FocusController.elapsedMinutes(activity),
                            "nudge" to p.getBoolean("nudge", false),
                        )
                        // pending добавляется к любому статусу.
                        val pending = FocusController.readOutbox(activity).length()
                        // pending is the outbox length. The map is copied into a LinkedHashMap so
                        // it can take the new key while keeping insertion order.
                        base = if (base.isEmpty()) Collections.singletonMap("pending", pending)
                        else LinkedHashMap(base).apply { put("pending", pending) }
                        result.success(base)
                    }
                    "setNudge" -> {
                        // A null argument turns the nudge on.
                        val on = args as Boolean? ?: true
                        activity.getSharedPreferences("focus", 0)
                            .edit().putBoolean("nudge", on).apply()
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            }
            else -> when (call.method) {
                "info" -> {
                    // Collects package, version, installer and install state into one map.
                    val pkg = activity.packageName
                    val code = UpdateInstaller.getInstalledVersionCode(activity)
                    // A null versionName becomes an empty string.
                    val name = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: ""
                    // API 30 and later ask getInstallSourceInfo, and older versions ask
                    // getInstallerPackageName. Any exception leaves the installer null.
                    val installer = try {
                        if (Build.VERSION.SDK_INT >= 30)
                            activity.packageManager.getInstallSourceInfo(activity.packageName).installingPackageName
                        else activity.packageManager.getInstallerPackageName(activity.packageName)
                    } catch (_: Exception) { null }
                    // From API 26 the permission is checked per app. Before that, the global
                    // install_non_market_apps setting must be non-zero.
                    val canInstall = if (Build.VERSION.SDK_INT >= 26)
                        activity.packageManager.canRequestPackageInstalls()
                    else Settings.Secure.getInt(activity.contentResolver, "install_non_market_apps", 0) != 0
                    // "silent" is always false. pendingCode is null unless upd_pending holds a
                    // positive value, and lastError is removed after reading, so the same error is
                    // reported only once.
                    result.success(mapOf(
                        "package" to pkg, "code" to code, "name" to name,
                        "installer" to installer, "canInstall" to canInstall, "silent" to false,
                        "installing" to UpdateInstaller.installing.get(),
                        "confirmationPending" to (UpdateInstaller.pendingConfirmIntent != null),
                        "pendingCode" to activity.getSharedPreferences("jarvis_update",0)
                            .getLong("upd_pending",-1L).takeIf{it>0},
                        // Последняя ошибка отдаётся один раз и стирается.
                        "lastError" to activity.getSharedPreferences("jarvis_update",0)
                            .getString("upd_error",null)
                            .also{if(it!=null)activity.getSharedPreferences("jarvis_update",0).edit().remove("upd_error").apply()},
                    ))
                }
                "openPendingConfirmation" -> {
                    // When showPendingConfirmation returns false, Dart gets error
                    // "install_confirmation".
                    if (UpdateInstaller.showPendingConfirmation()) result.success(null)
                    else result.error("install_confirmation", null, null)
                }
                "openInstallSettings" -> {
                    // API 26 and later open the unknown-sources page for this package, and older
                    // versions open the security settings.
                    val intent = if (Build.VERSION.SDK_INT >= 26)
                        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.fromParts("package", activity.packageName, null))
                    else Intent(Settings.ACTION_SECURITY_SETTINGS)
                    try {
                        activity.startActivity(intent)
                        result.success(null)
                    } catch (e: Exception) {
                        // A failed launch is reported as error "install_settings" with the
                        // exception message.
                        result.error("install_settings", e.message, null)
                    }
                }
                "install" -> {
                    val path = call.argument<String>("path")
                    val sha = call.argument<String>("sha256")
                    val code = call.argument<Number>("code")?.toLong()
                    // If path, sha256 or code is missing, the reply is "invalid_update" and
                    // nothing is claimed.
                    if (path == null || sha == null || code == null) {
                        result.error("install", "invalid_update", null)
                    } else if (!UpdateInstaller.installing.compareAndSet(false, true)) {
                        result.error("install", "install_in_progress", null)
                    } else {
                        // Брошенную прошлую сессию установки удаляем.
                        val prefs = activity.getSharedPreferences("jarvis_update", 0)
                        // -1 means no session id is stored, and any id of 0 or more is treated as
                        // stale.
                        val stale = prefs.getInt("yalmi_install_session_id", -1)
                        if (stale >= 0) {
                            // commit writes synchronously, so both keys are gone before the
                            // session is abandoned and before the new task starts. runCatching
                            // swallows any failure to abandon.
                            prefs.edit().remove("yalmi_install_session_id").remove("upd_pending").commit()
                            runCatching { activity.packageManager.packageInstaller.abandonSession(stale) }
                        }
                        // A missing texts map becomes empty.
                        @Suppress("UNCHECKED_CAST")
                        val texts = call.argument<Map<String, Any?>>("texts") ?: emptyMap()
                        // The task gets the Result while the installing flag is still set from
                        // above, so no reply is sent here.
                        Thread(UpdateInstallTask(activity, path, sha, code, texts, result)).start()
                    }
                }
                else -> result.notImplemented()
            }
        }
    }
}
