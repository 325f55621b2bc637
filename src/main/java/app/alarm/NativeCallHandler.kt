/*
 * Routes method-channel calls from Flutter to Android actions, and the constructor's mode picks
 * which set of method names this instance answers: 0 for clipboard reads, 1 for the wake service
 * and assistant role, 2 for the focus timer, 3 for usage, accessibility and media access plus day
 * stats, 4 for opening web links, 5 for widgets and the lock-screen switch, and any other value
 * for app info and update installs. Most branches answer result before returning. "read", "flush",
 * "days" and "install" pass result to a task on a new thread and do not answer it here. State is
 * shared with other code through SharedPreferences files such as "jarvis_wake", "focus",
 * "content_watcher", "jarvis_update" and the widget prefs.
 */
package app.alarm

import android.app.AppOpsManager
import android.app.role.RoleManager
import android.appwidget.AppWidgetManager
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Process
import android.provider.Settings
import compat.AccessChecks
import press.newpoint.jarvis.jarvis_app.DayWidget
import press.newpoint.jarvis.jarvis_app.MainActivity
import press.newpoint.jarvis.jarvis_app.MediaAccess
import press.newpoint.jarvis.jarvis_app.ProgressWidget
import press.newpoint.jarvis.jarvis_app.TodayWidget
import press.newpoint.jarvis.jarvis_app.WakeService
import tasks.DaysStatsTask
import java.time.LocalDate
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * The string in call.method picks the branch inside each mode. A name a mode does not know goes
 * to result.notImplemented(), except in mode 4, which answers false.
 */
class NativeCallHandler(val activity: MainActivity, val mode: Int) : MethodChannel.MethodCallHandler {
    /**
     * The declared exception matches getPackageInfo in the default mode's "info" branch, which has
     * no catch around it; only the installer lookup inside that map has its own try.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // mode is fixed for the life of the instance, so the same MainActivity can back several
        // channels with one handler per mode.
        when (mode) {
            0 -> {
                val ctx = activity
        when (call.method) {
            "read" -> {
                // ClipboardManager is fetched per call, so each "read" sees the clip as it is at
                // that moment.
                val cm = ctx.getSystemService(ClipboardManager::class.java)
                val clip = cm.primaryClip
                val uris = (0 until (clip?.itemCount ?: 0)).mapNotNull { clip?.getItemAt(it)?.uri }
                    .filter { it.scheme == "content" }
                // The clipboard is read on the calling thread, and only the finished list goes to
                // the worker, which also receives result.
                Thread(WorkTask(uris, ctx, result, 1)).start()
            }
            else -> result.notImplemented()
        }
            }
            1 -> {
                val ctx = activity
        when (call.method) {
            "wakeStart" -> try {
                // The flag is cleared before the service starts, so a later "wakeTakeOffByUser"
                // returns false after a start asked for from Dart.
                ctx.getSharedPreferences("jarvis_wake", Context.MODE_PRIVATE)
                    .edit().putBoolean("off_by_user", false).apply()
                // Any exception from starting the service is returned as error code "wake" with
                // its message, so the Dart side gets a failure instead of a crash.
                NotificationHelper.startForeground(ctx, Intent(ctx, WakeService::class.java))
                result.success(null)
            } catch (e: Exception) {
                result.error("wake", e.message, null)
            }
            "wakeStop" -> {
                // Stopping does not touch off_by_user; this handler only writes that flag as
                // false.
                ctx.stopService(Intent(ctx, WakeService::class.java))
                result.success(null)
            }
            // одноразовый флаг «пользователь сам выключил»
            "wakeTakeOffByUser" -> {
                val p = ctx.getSharedPreferences("jarvis_wake", Context.MODE_PRIVATE)
                val off = p.getBoolean("off_by_user", false)
                // The flag is rewritten only when it was true, so a pending true is returned
                // exactly once and later calls get false until something sets it again.
                if (off) p.edit().putBoolean("off_by_user", false).apply()
                result.success(off)
            }
            "wakeRunning" -> result.success(WakeService.running)
            "isAssistant" -> {
                // When the role service is missing the answer is false, and AccessChecks is never
                // called with null.
                val rm = ctx.getSystemService(RoleManager::class.java)
                result.success(rm != null && AccessChecks.isAssistant(rm))
            }
            "openAssistantSettings" -> {
                // The intents are tried from most specific to most general.
                val intents = listOf(
                    Intent(Settings.ACTION_VOICE_INPUT_SETTINGS),
                    Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS),
                    Intent(Settings.ACTION_SETTINGS),
                )
                // The first intent that starts without throwing ends the loop through break. If
                // all three throw, the call still answers null, so Dart cannot tell whether a
                // screen opened.
                for (it in intents) try {
                    ctx.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); break
                } catch (e: Exception) {}
                result.success(null)
            }
            "takeOpen" -> { result.success(ctx.pendingOpen); ctx.pendingOpen = null }
            else -> result.notImplemented()
        }
            }
            2 -> {
                val ctx = activity
        // sch is used only by the "result" branch.
        val sch = JarvisScheduler.focusTimer
        val args = call.arguments
        when (call.method) {
            "state" -> {
                val p = ctx.getSharedPreferences("focus", Context.MODE_PRIVATE)
                // A missing status and a stored null both read as "idle".
                val status = p.getString("status", "idle") ?: "idle"
                // When idle, only status and nudge are sent. Otherwise the full session is sent,
                // with a default for each missing key, and actual comes from JarvisScheduler
                // rather than from prefs.
                val core = if (status == "idle") mapOf("status" to "idle", "nudge" to p.getBoolean("nudge", false))
                else mapOf(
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
                    "actual" to JarvisScheduler.focusElapsedMinutes(ctx),
                    "nudge" to p.getBoolean("nudge", false),
                )
                // The pending count is added to both shapes of the map, so Dart always gets a
                // "pending" key.
                result.success(core + ("pending" to JarvisScheduler.focusOutbox(ctx).length()))
            }
            "start" -> result.success(
                JarvisScheduler.startFocus(
                    ctx, call.argument<String>("id") ?: "",
                    call.argument<String>("task") ?: "",
                    call.argument<String>("sphere") ?: "other",
                    call.argument<String>("source") ?: "free",
                    call.argument<String>("ref"),
                    call.argument<Int>("minutes") ?: 0,
                    call.argument<Number>("startAt")?.toLong()
                        ?: System.currentTimeMillis(),
                    call.argument<String>("selection"),
                )
            )
            "pause" -> { JarvisScheduler.pauseFocus(ctx); result.success(null) }
            "resume" -> { JarvisScheduler.resumeFocus(ctx); result.success(null) }
            "end" -> { JarvisScheduler.finishFocus(ctx); result.success(null) }
            "cancel" -> { JarvisScheduler.resetFocus(ctx); result.success(null) }
            "setNudge" -> {
                // A null argument stores true, so "setNudge" without a value turns the nudge on.
                ctx.getSharedPreferences("focus", Context.MODE_PRIVATE)
                    .edit().putBoolean("nudge", (args as Boolean?) ?: true).apply()
                result.success(null)
            }
            "result" -> sch.recordFocusResult(
                ctx, call.argument<String>("outcome") ?: "",
                call.argument<Boolean>("closed") ?: false,
                call.argument<List<String>>("closed_refs") ?: emptyList(),
            ).also { result.success(null) }
            // Дренаж аутбокса — фоном.
            "flush" -> Thread(
                WorkTask(FunctionAdapter(ctx, result, 1), ctx.applicationContext, (args as Map<*, *>?), 0)
            ).start()
            else -> result.notImplemented()
        }
            }
            3 -> {
                val ctx = activity
        when (call.method) {
            "hasAccess" -> {
                // The cast assumes the app-ops service is present on the device.
                val aom = ctx.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
                // This local mode shadows the constructor's mode inside this branch. Only
                // MODE_ALLOWED counts as access, so ignored, errored or default modes all give
                // false.
                val mode = AccessChecks.checkOp(aom, Process.myUid(), ctx.packageName)
                result.success(mode == AppOpsManager.MODE_ALLOWED)
            }
            "openSettings" -> {
                // The activity start is not wrapped in a try, so a missing settings screen throws
                // out of onMethodCall.
                ctx.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                result.success(null)
            }
            "isEmulator" -> result.success(Build.HARDWARE in listOf("ranchu", "goldfish") ||
                Build.PRODUCT.contains("sdk_gphone"))
            "contentStatus" -> {
                // This runs before the map is built, so the "watcher" value is read after it.
                JarvisHelper.ensureAccessibilityService(ctx)
                // "media" splits the colon-separated listener setting and is true only if one
                // entry is this package's MediaAccess class. "nudge" needs wanted to be true, the
                // accessibility service off, and nudged unequal to today's date string.
                // "canRestore" reports whether WRITE_SECURE_SETTINGS is granted.
                result.success(mapOf(
                    "watcher" to JarvisHelper.isAccessibilityEnabled(ctx),
                    "media" to (Settings.Secure.getString(
                        ctx.contentResolver, "enabled_notification_listeners")?.split(':')
                        ?.any { ComponentName.unflattenFromString(it)?.let { cn ->
                            cn.packageName == ctx.packageName && cn.className == MediaAccess::class.java.name
                        } == true } ?: false),
                    "nudge" to (ctx.getSharedPreferences("content_watcher", Context.MODE_PRIVATE)
                        .getBoolean("wanted", false) && !JarvisHelper.isAccessibilityEnabled(ctx)
                        && ctx.getSharedPreferences("content_watcher", Context.MODE_PRIVATE)
                            .getString("nudged", null) != LocalDate.now().toString()),
                    "canRestore" to (ctx.checkSelfPermission(
                        android.Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED),
                ))
            }
            // напоминание о watcher показано сегодня (не чаще раза в день)
            "watcherNudged" -> {
                // The stored value is today's LocalDate string, the same form that "contentStatus"
                // compares against. After this call, nudge stays false until the date changes.
                ctx.getSharedPreferences("content_watcher", Context.MODE_PRIVATE)
                    .edit().putString("nudged", LocalDate.now().toString()).apply()
                result.success(null)
            }
            "watcherDismiss" -> {
                // Clearing wanted makes nudge false in "contentStatus" whatever the stored date
                // is.
                ctx.getSharedPreferences("content_watcher", Context.MODE_PRIVATE)
                    .edit().putBoolean("wanted", false).apply()
                result.success(null)
            }
            "openAccessibility" -> {
                ctx.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                result.success(null)
            }
            "openMediaAccess" -> {
                ctx.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                result.success(null)
            }
            "days" -> Thread(
                DaysStatsTask(ctx, (call.argument<Int>("days") ?: 7).coerceIn(1, 10), result, 1)
            ).start()
            else -> result.notImplemented()
        }
            }
            4 -> {
                val ctx = activity
        when (call.method) {
            "open" -> {
                // A missing url parses as an empty string with no scheme, so it fails the next
                // check.
                val uri = Uri.parse(call.argument<String>("url") ?: "")
                if (uri.scheme !in listOf("http", "https") || uri.host.isNullOrEmpty()) {
                    // The return leaves onMethodCall right after answering, so result is never
                    // answered twice.
                    result.success(false); return
                }
                try {
                    // CATEGORY_BROWSABLE limits matches to activities that accept browsable links.
                    // Only ActivityNotFoundException is turned into false; other exceptions
                    // propagate.
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, uri)
                        .addCategory(Intent.CATEGORY_BROWSABLE)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    result.success(true)
                } catch (e: android.content.ActivityNotFoundException) {
                    result.success(false)
                }
            }
            else -> result.success(false)
        }
            }
            5 -> {
                val ctx = activity
        val args = call.arguments
        when (call.method) {
            "setTexts" -> {
                // Each entry is stored under "txt_" plus its key, so {"title": "Hi"} writes
                // txt_title = "Hi". A null map writes nothing. Keys and values must be strings or
                // null, or the casts throw.
                val editor = JarvisHelper.widgetPrefs(ctx).edit()
                ((args as Map<*, *>?) ?: emptyMap<Any?, Any?>()).forEach { (k, v) ->
                    editor.putString("txt_${k as String?}", v as String?)
                }
                // apply() updates the in-memory prefs at once, so the channel calls that follow
                // can already read the new texts.
                editor.apply()
                JarvisHelper.createChannels(ctx)
                JarvisScheduler.createAlarmChannel(ctx)
                result.success(null)
            }
            "setLockEnabled" -> {
                // A null argument means enabled, which matches the default that "lockEnabled"
                // returns.
                val on = args as Boolean? ?: true
                JarvisHelper.widgetPrefs(ctx).edit().putBoolean("lock_on", on).apply()
                // The lock-screen schedule is rebuilt after every write, including when it is
                // switched off.
                JarvisScheduler.lockScreen.scheduleLockScreen(ctx)
                result.success(null)
            }
            "lockEnabled" ->
                result.success(JarvisHelper.widgetPrefs(ctx).getBoolean("lock_on", true))
            "update" -> {
                // A null argument becomes an empty map, so updateAllWidgets always gets a non-null
                // map.
                JarvisHelper.updateAllWidgets(ctx, args as Map<String, String>? ?: emptyMap())
                result.success(null)
            }
            "pin" -> {
                // Note that "isPinned" below checks only DayWidget instances, whatever kind was
                // pinned.
                val mgr = AppWidgetManager.getInstance(ctx)
                // The && short-circuits, so on launchers without pin support no request is made
                // and the answer is false. A missing or unknown kind falls back to TodayWidget.
                val ok = mgr.isRequestPinAppWidgetSupported && (
                    when (call.argument<String>("kind")) {
                        "day" -> NotificationHelper.requestPinWidget(
                            mgr, android.content.ComponentName(ctx, DayWidget::class.java))
                        "progress" -> NotificationHelper.requestPinWidget(
                            mgr, android.content.ComponentName(ctx, ProgressWidget::class.java))
                        else -> NotificationHelper.requestPinWidget(
                            mgr, android.content.ComponentName(ctx, TodayWidget::class.java))
                    }
                )
                result.success(ok)
            }
            "isPinned" -> result.success(
                AppWidgetManager.getInstance(ctx)
                    .getAppWidgetIds(android.content.ComponentName(ctx, DayWidget::class.java))
                    .isNotEmpty()
            )
            else -> result.notImplemented()
        }
            }
            else -> {
                val ctx = activity
        when (call.method) {
            "info" -> result.success(mapOf(
                "package" to ctx.packageName,
                "code" to ctx.packageManager.getPackageInfo(ctx.packageName, 0).longVersionCode,
                "name" to (ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""),
                "installer" to try {
                    // API 30 and later use InstallSourceInfo, while older versions use the
                    // deprecated installer query. Any exception from either path gives null.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                        ctx.packageManager.getInstallSourceInfo(ctx.packageName).installingPackageName
                    else @Suppress("DEPRECATION")
                        ctx.packageManager.getInstallerPackageName(ctx.packageName)
                } catch (e: Exception) {
                    null
                },
                "canInstall" to ctx.packageManager.canRequestPackageInstalls(),
                "silent" to (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S),
                // ошибка прошлой установки отдаётся один раз
                "lastError" to ctx.getSharedPreferences("jarvis_update", Context.MODE_PRIVATE)
                    .getString("upd_error", null)?.also {
                        // The stored error is removed only when one was found, so the next "info"
                        // call reports null for lastError.
                        ctx.getSharedPreferences("jarvis_update", Context.MODE_PRIVATE)
                            .edit().remove("upd_error").apply()
                    },
            ))
            "openInstallSettings" -> {
                // The package: uri opens the unknown-sources switch for this app rather than the
                // general list.
                ctx.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${ctx.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                result.success(null)
            }
            "install" -> Thread(
                UpdateInstallTask(ctx, call.argument<String>("path")!!, call.argument<String>("sha256")!!,
                    call.argument<Number>("code")!!.toLong(),
                    call.argument<Map<String, String>>("texts") ?: emptyMap(), result)
            ).start()
            else -> result.notImplemented()
        }
            }
        }
    }

}
