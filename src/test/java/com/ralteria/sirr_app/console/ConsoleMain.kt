/*
 * Runs the app under Robolectric and lets a person or a script play both the Dart side and the
 * phone, one text command per line of standard input. ConsoleMain hands ConsoleSession to
 * JUnitCore. Its single test sets the trust-root property, opens the launcher activity, starts a
 * daemon thread that queues stdin lines, and then loops. Each line goes to command(), and settle()
 * runs after every command and after every idle 20 ms poll. The session's state is kept in its own
 * fields and is shared by every handler: the screen stack (whose first entry receives every
 * activity result), started services, running jobs, replies still awaited, and how far Dart.heard
 * has been printed.
 */
package com.ralteria.sirr_app.console

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.app.Service
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.ralteria.sirr_app.crypto.TrustRoots
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.signal.libsignal.metadata.certificate.ServerCertificate
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.ecc.ECKeyPair
import org.signal.libsignal.protocol.ecc.ECPrivateKey
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.Base64
import java.util.Optional
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

/** The start: runs [ConsoleSession] (a Robolectric JUnit class) through JUnitCore, outside surefire. */
object ConsoleMain {
    @JvmStatic
    fun main(args: Array<String>) {
        // Runs the one @Test method of ConsoleSession. The Robolectric runner builds the Android
        // environment around it.
        val result = JUnitCore.runClasses(ConsoleSession::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        // The exit status is 0 only when the session passed, so a calling script can check it.
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/**
 * The stand-in for the Dart side and the phone. Starts the app as a launcher tap does, then takes
 * one line at a time from standard input (the README lists the lines). Not named *Test, so surefire
 * never runs it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [JobNotices::class, PhoneSoundPool::class])
class ConsoleSession {
    /**
     * Every system service and shadow the commands touch comes from this application.
     */
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The stdin thread fills this queue and the test thread drains it, so only the test thread
     * ever drives the main looper.
     */
    private val lines = LinkedBlockingQueue<String>()
    /**
     * Index of the first Dart.heard entry not yet printed.
     */
    private var printed = 0

    /** The activities on screen, the launcher's first; each remembers the request its result answers. */
    private class Screen(val controller: ActivityController<out Activity>, val requestCode: Int)
    /**
     * A stack of screens. The first is the activity opened by launcher or link, with requestCode
     * -1; the last is the top.
     */
    private val screens = ArrayList<Screen>()
    private val services = ArrayList<ServiceController<out Service>>()
    /**
     * Maps a job id to the JobService that run() started. settle() drops the entry once the shadow
     * reports the job finished, and run() skips ids still present.
     */
    private val jobs = HashMap<Int, JobService>()
    /**
     * The last permission request answered, so a second grant or deny does not answer the same
     * request twice.
     */
    private var answered: Any? = null

    /**
     * Throws when no screen is open, so commands that use the top need an open app.
     */
    private val top get() = screens.last().controller.get()

    @Test
    fun console() {
        // Set before open() so the app reads the console root's Base64 public key from its very
        // first start.
        System.setProperty(TrustRoots.SETTING, Base64.getEncoder().encodeToString(trustRoot.publicKey.serialize()))
        open()
        println("ready: ${app.packageName} on SDK ${android.os.Build.VERSION.SDK_INT}; engine @1 is the launcher's")
        // When input ends, "quit" is queued, so a piped script ends the session. The thread is a
        // daemon and does not keep the JVM alive.
        Thread({ generateSequence { readlnOrNull() }.forEach(lines::put); lines.put("quit") }, "stdin").apply {
            isDaemon = true
            start()
        }
        while (true) {
            // The short poll keeps the looper idled and late replies and heard events printed even
            // while no input arrives.
            val line = lines.poll(20, TimeUnit.MILLISECONDS)?.trim()
            if (line == null) { settle(); continue }
            if (line == "quit") break
            // Blank lines and lines starting with # are skipped, so scripts can carry comments.
            if (line.isEmpty() || line.startsWith("#")) continue
            try {
                command(line)
            } catch (e: Exception) {
                // A failing command is reported and the loop goes on with the next line.
                println("failed: ${e.javaClass.simpleName}: ${e.message}")
            }
            settle()
        }
        println("bye")
    }

    private fun command(line: String) {
        // Splits into at most three words: the command, its first argument, and the unsplit
        // remainder, which may hold JSON with spaces. rest is everything after the first space.
        val words = line.split(Regex("\\s+"), limit = 3)
        val rest = line.substringAfter(' ', "").trim()
        when (words[0]) {
            "listen", "cancel" -> {
                val (engine, channel, json) = target(rest)
                // A JSON argument, if present, is parsed before it is handed to listen. cancel
                // takes none.
                val found = if (words[0] == "listen") Dart.listen(engine, channel, json?.let(Wire::parse))
                else Dart.cancel(engine, channel)
                println(if (found) "ok" else "no stream handler on $channel")
            }
            "intent" -> {
                // Only a running app takes a new intent, and it goes to the first screen. The
                // action defaults to VIEW, and a third word overrides it.
                if (screens.isEmpty()) return println("the app is closed; open URI starts it with the link")
                val intent = Intent(words.getOrNull(2) ?: Intent.ACTION_VIEW, Uri.parse(words[1]))
                screens.first().controller.newIntent(intent)
                println("ok")
            }
            "grant", "deny" -> permission(words[1], words[0] == "grant")
            "pause" -> { screens.first().controller.pause(); println("ok") }
            "resume" -> { screens.first().controller.resume(); println("ok") }
            "close" -> { while (screens.isNotEmpty()) close(screens.last()); println("ok") }
            "open" -> { open(words.getOrNull(1)); println("ok") }
            "started" -> {
                // Only peeks, so launch or result can still consume the same started activity.
                shadowOf(app).peekNextStartedActivityForResult()?.let { println("started ${describe(it.intent)} request=${it.requestCode}") }
                    ?: println("none")
            }
            "launch" -> launch()
            "result" -> result(words[1], words.getOrNull(2))
            "back" -> { top.onBackPressed(); println("ok") }
            "tap" -> tap(words[1].toFloat(), words[2].toFloat())
            "click" -> click(rest)
            "broadcast" -> broadcast(words[1], words.getOrNull(2))
            "push" -> deliver(extras(Intent(FirebaseMessagingService.MESSAGING_EVENT), rest))
            "token" -> FirebaseMessaging.getInstance().issueToken().let { token ->
                println("token $token")
                // The new token goes to the messaging service as a NEW_TOKEN intent, after it is
                // printed.
                deliver(Intent(FirebaseMessagingService.NEW_TOKEN).putExtra("token", token))
            }
            "biometric" -> {
                val manager = app.getSystemService(BiometricManager::class.java)
                // Only the word "enrolled" makes authentication possible; any other word turns it
                // off.
                Shadow.extract<ShadowBiometricManager>(manager).setCanAuthenticate(words[1] == "enrolled")
                println("ok")
            }
            "finger" -> finger(words[1])
            "run" -> run()
            "clock" -> { shadowOf(Looper.getMainLooper()).idleFor(duration(words[1])); println("ok clock=${SystemClock.uptimeMillis()}") }
            "state" -> state()
            "tapnote" -> tapNote(words[1].toInt(), words.getOrNull(2)?.toInt())
            "dismiss" -> { app.getSystemService(NotificationManager::class.java).cancel(words[1].toInt()); println("ok") }
            "png" -> png(File(words[1]))
            "certificate" -> rest.split(Regex("\\s+")).let { (account, device, key) -> certificate(account, device.toInt(), key) }
            "network" -> network(words[1], rest.split(' ').drop(1))
            "capture" -> capture(words[1])
            "file" -> file(File(app.dataDir, words[1]), words.getOrNull(2))
            else -> {
                // Any other line is a channel call. For example, "@2 chan play {…}" gives engine
                // 2, channel "chan", method "play" and the JSON text.
                val (engine, channel, json) = target(line)
                val method = channel.substringAfter(' ', "")
                require(method.isNotEmpty()) { "unknown command: ${words[0]}" }
                // Waits at most 3 s. A reply still without a line is kept, and settle() prints it
                // later prefixed with "late".
                val reply = Dart.call(engine, channel.substringBefore(' '), method, json?.let(Wire::parse), waitMs = 3_000)
                println(reply)
                if (reply.line == null) late(reply, "${channel.substringBefore(' ')} $method")
            }
        }
    }

    /** `[@N] CHANNEL [METHOD] [JSON]`: the engine, "CHANNEL[ METHOD]", and the JSON text if any. */
    private fun target(text: String): Triple<io.flutter.embedding.engine.FlutterEngine, String, String?> {
        // Engine 1 is the default. A leading "@N " picks engine N and is stripped off.
        var rest = text
        var number = 1
        if (rest.startsWith("@")) {
            number = rest.substring(1).substringBefore(' ').toInt()
            rest = rest.substringAfter(' ').trim()
        }
        // JSON starts at the first '{', '[' or '"', so a quoted string also counts as an argument.
        // For example, in "chan play {"id":"m1"}" the head is "chan play".
        val json = rest.indexOfFirst { it == '{' || it == '[' || it == '"' }.takeIf { it >= 0 }
        val head = if (json == null) rest else rest.substring(0, json).trim()
        return Triple(Dart.engine(number), head, json?.let { rest.substring(it) })
    }

    /**
     * Replies whose wait ran out, each paired with the "channel method" text printed alongside it.
     */
    private val waiting = ArrayList<Pair<Dart.Reply, String>>()

    private fun late(reply: Dart.Reply, what: String) { waiting += reply to what }

    /** Runs the main looper, then prints what happened since the last command. */
    private fun settle() {
        // Runs every task due on the main looper without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle()
        // Each awaited reply that now has a line is printed once and dropped. The rest stay for
        // later calls.
        waiting.removeAll { (reply, what) -> reply.line?.also { println("late $what: $it") } != null }
        while (printed < Dart.heard.size) println(Dart.heard[printed++])
        // Finished activities above the first are torn down and their results handed on. The first
        // screen is never closed here.
        while (screens.size > 1 && top.isFinishing) {
            val screen = screens.last()
            close(screen)
            answer(screen)
        }
        // Services that stopped themselves are destroyed, reported and dropped from the list.
        services.removeAll { controller ->
            shadowOf(controller.get()).isStoppedBySelf.also { if (it) { controller.destroy(); println("service ${controller.get().javaClass.simpleName} stopped") } }
        }
        // Finished jobs leave the map and report whether they asked to be rescheduled.
        jobs.entries.removeAll { (id, service) ->
            val shadow = shadowOf(service)
            shadow.isJobFinished.also { if (it) println("job $id finished reschedule=${shadow.isRescheduleNeeded}") }
        }
    }

    /** The launcher tap, or with [uri] a tapped link: a VIEW intent to the app's activity that takes it. */
    private fun open(uri: String? = null) {
        val launch = if (uri == null) {
            // Without a URI the manifest's launcher intent is used, and a missing launcher is an
            // error.
            app.packageManager.getLaunchIntentForPackage(app.packageName)
                ?: throw IllegalStateException("no launcher activity in the manifest")
        } else {
            // The link is made browsable and limited to this package, as a browser link would be.
            // Setting the resolved class makes it explicit, so its component names the activity to
            // build.
            val link = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(app.packageName)
            val activity = app.packageManager.resolveActivity(link, 0)?.activityInfo
                ?: throw IllegalStateException("no activity of the app opens $uri")
            link.setClassName(activity.packageName, activity.name)
        }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<out Activity>
        // setup() runs create through resume and makes the window visible. A requestCode of -1
        // marks a screen that owes no result.
        screens += Screen(Robolectric.buildActivity(type, launch).setup(), -1)
    }

    /** Hands a finished activity's result to the launcher activity, which starts every activity for a result. */
    private fun answer(screen: Screen) {
        // A negative code means no activity waits for this screen's result.
        if (screen.requestCode < 0) return
        val shadow = shadowOf(screen.controller.get())
        // The result always goes to the first screen, whatever screen lies beneath the finished
        // one.
        shadowOf(screens.first().controller.get()).callOnActivityResult(screen.requestCode, shadow.resultCode, shadow.resultIntent)
        println("finished ${screen.controller.get().javaClass.simpleName} result=${shadow.resultCode}")
    }

    private fun close(screen: Screen) {
        // The screen leaves the stack before its lifecycle is wound down.
        screens.remove(screen)
        screen.controller.pause().stop().destroy()
    }

    /** Runs the next activity the app started, if it is the app's own; otherwise says what it was. */
    private fun launch() {
        // Consumes the next started activity, so it is launched at most once.
        val started = shadowOf(app).nextStartedActivityForResult ?: return println("none")
        val intent = started.intent
        // An implicit intent is resolved through the package manager to find its component.
        val component = intent.component ?: intent.resolveActivity(app.packageManager)
        if (component == null || component.packageName != app.packageName) {
            return println("not the app's: ${describe(intent)}; answer it with: result CODE [JSON]")
        }
        // A start of the launcher's own class reuses the existing instance instead of stacking a
        // second one.
        if (component.className == screens.first().controller.get().javaClass.name) {
            screens.first().controller.newIntent(intent)
            return println("ok ${component.shortClassName} brought to front")
        }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(component.className) as Class<out Activity>
        // Only create() runs at first, because what follows depends on whether the activity is
        // already finishing.
        val controller = Robolectric.buildActivity(type, intent).create()
        // As on a phone, an activity that finishes in onCreate goes at once, never started or resumed.
        if (controller.get().isFinishing) {
            controller.destroy()
            return answer(Screen(controller, started.requestCode))
        }
        screens += Screen(controller, started.requestCode)
        // The remaining lifecycle steps run in the order a phone runs them.
        controller.start().postCreate(null).resume().visible()
        val secure = top.window.attributes.flags and android.view.WindowManager.LayoutParams.FLAG_SECURE != 0
        println("ok ${component.shortClassName} on screen" + if (secure) " (secure window)" else "")
    }

    /** Answers the next activity started for a result that is not the app's (a scanner, a chooser). */
    private fun result(code: String, json: String?) {
        val started = shadowOf(app).nextStartedActivityForResult ?: return println("none")
        // Accepts OK or CANCELED in any case, or a numeric code.
        val resultCode = when (code.uppercase()) { "OK" -> Activity.RESULT_OK; "CANCELED" -> Activity.RESULT_CANCELED; else -> code.toInt() }
        // A JSON object becomes the extras of the result intent. Without JSON, no data intent is
        // sent.
        val data = json?.let { extras(Intent(), it) }
        // Consumes the started activity but sends the result straight to the first screen,
        // whichever activity was started.
        shadowOf(screens.first().controller.get()).callOnActivityResult(started.requestCode, resultCode, data)
        println("ok ${describe(started.intent)} answered $resultCode")
    }

    private fun permission(name: String, granted: Boolean) {
        // A short name such as RECORD_AUDIO gets the android.permission prefix, while a dotted
        // name is used as it is.
        val permission = if ('.' in name) name else "android.permission.$name"
        if (granted) shadowOf(app).grantPermissions(permission) else shadowOf(app).denyPermissions(permission)
        val request = shadowOf(top).lastRequestedPermission
        // The top activity's latest request is answered only if it names this permission and has
        // not been answered before.
        if (request != null && request !== answered && permission in request.requestedPermissions) {
            answered = request
            // Reports every permission in the request by its current grant state, so earlier
            // grants count: 0 for granted, -1 otherwise.
            val results = request.requestedPermissions
                .map { if (app.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED) 0 else -1 }.toIntArray()
            // Answered as the system's permission screen answers, so the activity takes a next request too.
            if (shadowOf(app).peekNextStartedActivity()?.action == PackageManager.ACTION_REQUEST_PERMISSIONS) {
                // Consumes the permission screen's start, so `started` and `launch` do not see it.
                shadowOf(app).nextStartedActivityForResult
            }
            val answer = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results)
            // Dispatches RESULT_OK with the names and results extras under the request's code, in
            // the shape the system's permission screen returns.
            shadowOf(top).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer)
            println("ok answered request ${request.requestCode}")
        } else {
            println("ok")
        }
    }

    private fun tap(x: Float, y: Float) {
        // Coordinates are relative to the top window's decor view.
        val view = top.window.decorView
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        // A down and an up at the same point, 50 ms apart, make a single tap.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        println("ok")
    }

    private fun click(label: String) {
        // Depth-first search for the first view whose text or content description equals the label
        // exactly.
        fun find(view: View): View? = when {
            (view as? TextView)?.text?.toString() == label || view.contentDescription?.toString() == label -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        val view = find(top.window.decorView) ?: return println("nothing labelled $label")
        // performClick returns false when the view has no click listener.
        println(if (view.performClick()) "ok" else "ok (no click listener)")
    }

    private fun broadcast(action: String, json: String?) {
        // The broadcast stays inside the app's package, and JSON becomes its extras.
        val intent = Intent(action).setPackage(app.packageName)
        json?.let { extras(intent, it) }
        val receivers = app.packageManager.queryBroadcastReceivers(intent, 0)
        // When no receiver's filter matches, a copy is sent explicitly to every receiver the
        // manifest declares.
        if (receivers.isEmpty()) {
            // The app's own actions (alarms, notification buttons) reach its receivers by name.
            app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_RECEIVERS).receivers.orEmpty()
                .forEach { app.sendBroadcast(Intent(intent).setClassName(app, it.name)) }
        } else {
            app.sendBroadcast(intent)
        }
        println("ok")
    }

    /**
     * A Firebase data message or a new token, delivered as Google Play services does: to the service
     * that takes MESSAGING_EVENT.
     */
    private fun deliver(intent: Intent) {
        val event = FirebaseMessagingService.MESSAGING_EVENT
        // The service is found by MESSAGING_EVENT even for NEW_TOKEN intents, and the intent is
        // then made explicit to it.
        val service = app.packageManager.resolveService(Intent(event).setPackage(app.packageName), 0)?.serviceInfo
            ?: return println("no service takes $event")
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildService(Class.forName(service.name) as Class<out Service>, intent.setClassName(app, service.name))
        // Each delivery builds a fresh service, runs one start command with startId 1, and
        // destroys it.
        controller.create().startCommand(0, 1)
        controller.destroy()
        println("ok")
    }

    /** Runs what the host owes now: due alarms, enqueued work, scheduled jobs, started services. */
    private fun run() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Fires only alarms due by the wall clock; later alarms stay scheduled.
        for (alarm in alarms.scheduledAlarms.filter { it.triggerAtTime <= System.currentTimeMillis() }) {
            alarms.fireAlarm(alarm)
            println("alarm fired ${alarm.operation?.let { describe(shadowOf(it).savedIntent) }}")
        }
        // Needs WorkManager initialised for tests, and the !! fails otherwise.
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        for (work in WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()) {
            // Tags that start with "com." are hidden unless nothing else would be left.
            println("work ${work.tags.filterNot { it.startsWith("com.") }.ifEmpty { work.tags }.joinToString(",")} running")
            // Marking constraints and delays as met lets the test driver run the work. Periodic
            // work also needs its period delay marked.
            driver.setAllConstraintsMet(work.id)
            driver.setInitialDelayMet(work.id)
            if (work.periodicityInfo != null) driver.setPeriodDelayMet(work.id)
        }
        val scheduler = app.getSystemService(JobScheduler::class.java)
        // Jobs already started are skipped. Each new one is cancelled in the scheduler and run by
        // calling onStartJob directly.
        for (info in scheduler.allPendingJobs.filter { it.id !in jobs }) {
            @Suppress("UNCHECKED_CAST")
            val service = Robolectric.buildService(Class.forName(info.service.className) as Class<out JobService>).create().get()
            jobs[info.id] = service
            scheduler.cancel(info.id)
            // Carries the job's id, its extras and its user-initiated flag. The other fields are
            // null or false.
            val params = JobParameters(null, null, info.id, info.extras, null, null, 0, false, false, info.isUserInitiated, null, null, null)
            println("job ${info.id} started: onStartJob=${service.onStartJob(params)}")
        }
        while (true) {
            // Drains every started service. Starts of other packages are consumed and skipped.
            val intent = shadowOf(app).nextStartedService ?: break
            if (intent.component?.packageName != app.packageName) continue
            @Suppress("UNCHECKED_CAST")
            val controller = Robolectric.buildService(Class.forName(intent.component!!.className) as Class<out Service>, intent)
            services += controller
            // The start id is the service's position in the list.
            controller.create().startCommand(0, services.size)
            println("service ${intent.component!!.shortClassName} started")
        }
        // The condition is never true, so this waits the full 500 ms.
        Dart.runUntil(500) { false }
        println("ok")
    }

    private fun state() {
        val notes = app.getSystemService(NotificationManager::class.java)
        // Prints each shown notification with its title, text, visibility, public title and action
        // titles.
        for (shown in shadowOf(notes).activeNotifications) {
            val n = shown.notification
            val text = n.extras.getCharSequence("android.text")
            val public = n.publicVersion?.extras?.getCharSequence("android.title")
            println("note ${shown.id} channel=${n.channelId} \"${n.extras.getCharSequence("android.title")}\"" +
                (text?.let { " / \"$it\"" } ?: "") + " visibility=${n.visibility} public=${public?.let { "\"$it\"" }}" +
                " actions=${n.actions?.joinToString(",") { "\"${it.title}\"" } ?: "none"}")
        }
        // Lists every scheduled alarm, due or not, by its trigger instant.
        for (alarm in shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms) {
            println("alarm at ${java.time.Instant.ofEpochMilli(alarm.triggerAtTime)} ${alarm.operation?.let { describe(shadowOf(it).savedIntent) }}")
        }
        // Pending jobs are those still in the scheduler, while running jobs are those run()
        // started that have not finished.
        for (info in app.getSystemService(JobScheduler::class.java).allPendingJobs) println("job ${info.id} pending")
        jobs.keys.forEach { println("job $it running") }
        for (work in WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING)).get()) {
            println("work ${work.tags.joinToString(",")} ${work.state}${if (work.periodicityInfo != null) " periodic" else ""}")
        }
        services.forEach { println("service ${it.get().javaClass.simpleName} running") }
        // Shows whether the top window has FLAG_SECURE set.
        if (screens.isNotEmpty()) println("window ${top.javaClass.simpleName} secure=${top.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0}")
        println("ok")
    }

    /** The user at the open biometric prompt: a finger that matches, one that does not, or cancel. */
    private fun finger(what: String) {
        // Without an open prompt nothing is simulated.
        if (ShadowBiometricPrompt.getCurrentPrompt() == null) return println("no prompt open")
        when (what) {
            "match" -> ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            "other" -> ShadowBiometricPrompt.failCurrentSessionOnce()
            "cancel" -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
            else -> throw IllegalArgumentException("finger match|other|cancel")
        }
        // A failed match leaves the prompt open, while a match or a cancel closes it.
        println(if (ShadowBiometricPrompt.getCurrentPrompt() == null) "ok prompt closed" else "ok prompt still open")
    }

    /** Fires a notification's tap (or its action number [action]) as the shade does. */
    private fun tapNote(id: Int, action: Int?) {
        val note = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)
            ?: return println("no note $id")
        // Action numbers count from 0 in the notification's action list.
        val pending = if (action == null) note.contentIntent else note.actions[action].actionIntent
        pending.send()
        // The shade's auto-cancel is reproduced by cancelling the note after it is sent.
        if (note.flags and android.app.Notification.FLAG_AUTO_CANCEL != 0) {
            app.getSystemService(NotificationManager::class.java).cancel(id)
        }
        println("ok ${describe(shadowOf(pending).savedIntent)}")
    }

    private fun png(file: File) {
        val view = top.window.decorView
        // Each side is at least 1 pixel, since a zero-size bitmap cannot be created for a view not
        // yet laid out.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.absoluteFile.parentFile?.mkdirs()
        // The decor view is drawn as the app currently renders it and written as PNG, creating
        // parent directories first.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("ok ${file.absolutePath} ${bitmap.width}x${bitmap.height}")
    }

    /**
     * The console's trust root, the one [TrustRoots.SETTING] names: kept under target/ so that every
     * console of the checkout trusts the same root. The first console makes it; a hard link is made
     * only where no file is yet, so two consoles starting together still share one.
     */
    private val trustRoot: ECKeyPair by lazy {
        // The path is relative to the working directory.
        val file = File("target/console-trust-root").absoluteFile
        if (!file.exists()) {
            // The temp file is made in the same directory, so the hard link stays on one file
            // system.
            val made = File.createTempFile("trust-root", null, file.parentFile.apply { mkdirs() })
            val pair = ECKeyPair.generate()
            made.writeText(listOf(pair.publicKey.serialize(), pair.privateKey.serialize()).joinToString(" ") { Base64.getEncoder().encodeToString(it) })
            // The link fails if another console created the file first, and the failure is
            // ignored. The temp name is then deleted, and any link keeps its content.
            runCatching { Files.createLink(file.toPath(), made.toPath()) }
            made.delete()
        }
        // The file holds the public key and the private key, both in Base64, separated by one
        // space.
        val (public, private) = file.readText().split(' ').map { Base64.getDecoder().decode(it) }
        ECKeyPair(ECPublicKey(public), ECPrivateKey(private))
    }

    /**
     * Sirr's server, which is not here, as far as sealed sender needs it: a sender certificate for
     * [account] device [device] and identity key [key] (`b64:…`), under a server key the trust root
     * signs, valid for a day on the app's clock.
     */
    private fun certificate(account: String, device: Int, key: String) {
        // Every certificate gets a fresh server key. The server certificate, with id 1, is signed
        // by the trust root's private key.
        val server = ECKeyPair.generate()
        val expiresAt = System.currentTimeMillis() + Duration.ofDays(1).toMillis()
        // The "b64:" prefix is optional, and the rest must be a serialized identity key.
        val identity = IdentityKey(Base64.getDecoder().decode(key.removePrefix("b64:"))).publicKey
        val certificate = ServerCertificate(trustRoot.privateKey, 1, server.publicKey)
            .issue(server.privateKey, account, Optional.empty(), device, identity, expiresAt)
        println("ok ${Wire.json(mapOf("certificate" to certificate.serialized, "expiresAt" to expiresAt))}")
    }

    /** The phone's default network becomes wifi, mobile or none; the lost one goes, and the app's callbacks hear both. */
    private fun network(kind: String, capabilities: List<String>) {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // Network callbacks are enabled so the app's registered callbacks hear the change.
        val shadow = shadowOf(connectivity).apply { setNetworkCallbacksEnabled(true) }
        val old = connectivity.activeNetwork
        // Any kind other than wifi or mobile maps to null, which leaves no active network.
        val type = mapOf("wifi" to ConnectivityManager.TYPE_WIFI, "mobile" to ConnectivityManager.TYPE_MOBILE)[kind]
        shadow.setActiveNetworkInfo(type?.let {
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, it, 0, true, NetworkInfo.State.CONNECTED)
        })
        val new = connectivity.activeNetwork
        if (new != null) {
            val caps = ShadowNetworkCapabilities.newInstance()
            // What an ordinary internet network carries, so requests for internet match it.
            listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED,
                NetworkCapabilities.NET_CAPABILITY_TRUSTED, NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
                NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED, NetworkCapabilities.NET_CAPABILITY_NOT_BANDWIDTH_CONSTRAINED,
            ).forEach { shadowOf(caps).addCapability(it) }
            // Only the words unmetered and validated add capabilities beyond the base set.
            if ("unmetered" in capabilities) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            if ("validated" in capabilities) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadow.setNetworkCapabilities(new, caps)
        }
        // A replaced network is left with empty capabilities, so it no longer matches any request.
        if (old != null && old != new) shadow.setNetworkCapabilities(old, ShadowNetworkCapabilities.newInstance())
        // The network is printed by its hash code, so later lines can tell networks apart.
        println("ok ${new?.let { "network ${it.hashCode()}" } ?: "no network"}")
    }

    /** The system tells the app that the screen on top was captured, or that its recording became visible. */
    private fun capture(what: String) {
        if (what == "screenshot") {
            // The callback field is null unless the activity registered a screen-capture callback.
            val handler = ReflectionHelpers.getField<Any?>(top, "mScreenCaptureCallbackHandler") ?: return println("no screenshot callback")
            ReflectionHelpers.callInstanceMethod<Unit>(ReflectionHelpers.getField<Any>(handler, "mObserver"), "onScreenCaptured")
        } else {
            // Any word other than screenshot reports the screen recording as visible.
            val callbacks = ReflectionHelpers.callStaticMethod<Any>(Class.forName("android.view.ScreenRecordingCallbacks"), "getInstance")
            val notifier = ReflectionHelpers.getField<Any?>(callbacks, "mCallbackNotifier") ?: return println("no recording callback")
            ReflectionHelpers.callInstanceMethod<Unit>(notifier, "onScreenRecordingStateChanged",
                ReflectionHelpers.ClassParameter.from(Boolean::class.javaPrimitiveType, true))
        }
        println("ok")
    }

    /** Writes TEXT to a file under the app's data directory, or deletes the file when no TEXT is given. */
    private fun file(file: File, text: String?) {
        // Without TEXT the file is deleted, or the command reports that it did not exist.
        if (text == null) return println(if (file.delete()) "ok deleted" else "no ${file.path}")
        file.parentFile?.mkdirs()
        // The command splits into at most three words, so TEXT may contain spaces.
        file.writeText(text)
        println("ok ${file.length()} bytes")
    }

    private fun extras(intent: Intent, json: String): Intent {
        // The JSON must be an object. Each value's type picks the putExtra overload.
        for ((key, value) in Wire.parse(json) as Map<*, *>) {
            val name = key.toString()
            when (value) {
                is String -> intent.putExtra(name, value)
                is Int -> intent.putExtra(name, value)
                is Long -> intent.putExtra(name, value)
                is Boolean -> intent.putExtra(name, value)
                is Double -> intent.putExtra(name, value)
                is ByteArray -> intent.putExtra(name, value)
                else -> throw IllegalArgumentException("extra $name must be a string, number, boolean or bytes")
            }
        }
        return intent
    }

    private fun describe(intent: Intent?): String = intent?.let {
        // For example: the action, the short class name, the data URI and "extras=a,b", with
        // missing parts left out. A null intent prints "nothing".
        listOfNotNull(it.action, it.component?.shortClassName, it.dataString,
            it.extras?.keySet()?.sorted()?.joinToString(",", "extras=")).joinToString(" ")
    } ?: "nothing"

    private fun duration(text: String): Duration {
        // The last character is the unit and the rest a whole number, so "90s" is 90 seconds and
        // "2h" is two hours.
        val amount = text.dropLast(1).toLong()
        return when (text.last()) {
            's' -> Duration.ofSeconds(amount)
            'm' -> Duration.ofMinutes(amount)
            'h' -> Duration.ofHours(amount)
            'd' -> Duration.ofDays(amount)
            else -> throw IllegalArgumentException("durations end in s, m, h or d")
        }
    }
}
