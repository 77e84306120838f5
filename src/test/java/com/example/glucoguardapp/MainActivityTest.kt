/*
 * Drives MainActivity under Robolectric as a user would: it grants or withholds permissions, taps
 * the device spinner to scan, picks and connects a GlucoseSensor and sends reading lines through
 * it. It then checks texts, colours, chart entries, the marker and posted notifications. Each test
 * starts from a fresh activity built in open. tap sends a touch and runs the main looper, connect
 * goes through the spinner popup and the connect button, and sensor combines creating a device,
 * granting Bluetooth and connecting. A GlucoseSensor must exist before the spinner is tapped,
 * since it registers its scan result when it is built.
 */
package com.example.glucoguardapp

import android.Manifest
import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.github.mikephil.charting.charts.LineChart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.example.glucoguardapp"])
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = app.getSystemService(NotificationManager::class.java)
    /**
     * Rebuilt in open before every test; activity, chart and spinner are getters, so they always
     * read the current screen.
     */
    private lateinit var screen: ActivityController<MainActivity>
    private val activity get() = screen.get()
    /**
     * Its shadow lists the scan callbacks still registered, so an empty list means no scan is
     * running.
     */
    private val scanner get() = app.getSystemService(BluetoothManager::class.java).adapter.bluetoothLeScanner
    private val chart get() = activity.findViewById<LineChart>(R.id.glucose_chart)
    private val spinner get() = activity.findViewById<Spinner>(R.id.device_spinner)

    @Before
    fun open() {
        // Set before the activity is built so number texts such as 105.1 match the expected
        // strings.
        Locale.setDefault(Locale.US)
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun circleColour() = activity.findViewById<CardView>(R.id.glucose_circle).cardBackgroundColor.defaultColor
    private fun colour(id: Int) = app.getColor(id)
    /**
     * Only the most recent permission request is read, so each check sees the last set the
     * activity asked for.
     */
    private fun asked() = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()

    private fun tap(view: View, x: Float, y: Float) {
        // A down and an up at the same point make a tap; the chart acts only on the up.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0))
        // Runs work posted to the main looper, such as showing the popup, before the test looks at
        // the result.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun grantBluetooth() =
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

    // Opens the device list, which scans, picks the sensor at [position] and taps connect, as a user does.
    private fun connect(position: Int = 0) {
        tap(spinner, 1f, 1f)
        // The spinner tap opens its dropdown as a popup window whose list holds the scanned
        // sensors.
        val list = shadowOf(app).latestPopupWindow.contentView as ListView
        list.performItemClick(null, position, position.toLong())
        activity.findViewById<TextView>(R.id.connect_button).performClick()
    }

    /**
     * The device is built before connect, so its scan result is present when the spinner tap
     * starts the scan.
     */
    private fun sensor() = GlucoseSensor("Senzor", "00:11:22:33:44:55").also { grantBluetooth(); connect() }

    @Test
    fun opensMainScreenWithAlertChannels() {
        val views = listOf(R.id.glucose_circle, R.id.raw_data_text, R.id.glucose_chart, R.id.device_spinner, R.id.connect_button)
        views.forEach { assertNotNull(activity.findViewById(it)) }
        assertEquals(listOf("3h", "6h", "12h", "24h"), listOf(R.id.btn_3h, R.id.btn_6h, R.id.btn_12h, R.id.btn_24h).map(::text))
        assertEquals("--", text(R.id.glucose_value))
        // On start, the activity asks only for the notification permission; the Bluetooth
        // permissions wait for the spinner.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked())
        // Each channel's sound is expected as an android.resource URI built from the raw
        // resource's id.
        mapOf("high_glucose" to R.raw.alert_high, "low_glucose" to R.raw.alert_low, "critical_glucose" to R.raw.alert_hipo)
            .forEach { (channel, sound) ->
                assertEquals("android.resource://com.example.glucoguardapp/$sound", notifications.getNotificationChannel(channel).sound.toString())
            }
    }

    @Test
    fun touchOnListAsksForMissingPermissionsAndDoesNotScan() {
        // A sensor is present, so an empty list can only come from the missing grant.
        GlucoseSensor("Senzor", "00:11:22:33:44:55")
        tap(spinner, 1f, 1f)
        assertEquals(listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT), asked())
        assertTrue(shadowOf(scanner).scanCallbacks.isEmpty())
        assertEquals(0, spinner.count)
    }

    @Test
    fun scanListsEachNamedSensorOnce() {
        GlucoseSensor("Senzor A", "00:11:22:33:44:01")
        // The unnamed device must be left out, and the others keep their scan order.
        GlucoseSensor(null, "00:11:22:33:44:02")
        GlucoseSensor("Senzor B", "00:11:22:33:44:03")
        grantBluetooth()
        tap(spinner, 1f, 1f)
        assertEquals(listOf("Senzor A", "Senzor B"), (0 until spinner.count).map { spinner.getItemAtPosition(it) })
    }

    @Test
    fun connectsToPickedSensorAndShowsItsReadings() {
        val first = GlucoseSensor("Senzor A", "00:11:22:33:44:01")
        val second = GlucoseSensor("Senzor B", "00:11:22:33:44:03")
        grantBluetooth()
        // Position 1 is Senzor B, so only second gets a connection.
        connect(1)
        assertEquals("Conectare la Senzor B", ShadowToast.getTextOfLatestToast())
        second.send("RED: 42500 IR: 38000 TEMP: 27.1 HUM: 65.2")
        // first has no connection, so this send delivers nothing and the text keeps second's line.
        first.send("RED: 10000")
        assertEquals("RED: 42500 IR: 38000 TEMP: 27.1 HUM: 65.2", text(R.id.raw_data_text))
        // Destroying the activity must stop the scan and close every connection opened to the
        // sensor.
        screen.destroy()
        assertTrue(shadowOf(scanner).scanCallbacks.isEmpty())
        assertTrue(shadowOf(second.device).bluetoothGatts.all { shadowOf(it).isClosed })
    }

    @Test
    fun connectButtonNeedsASensorAndThePermission() {
        // With no sensor picked, the button does nothing, not even a toast.
        activity.findViewById<TextView>(R.id.connect_button).performClick()
        assertNull(ShadowToast.getLatestToast())
        sensor()
        // Connect is withdrawn after sensor() granted it, so the click reaches the permission
        // check.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        activity.findViewById<TextView>(R.id.connect_button).performClick()
        assertEquals("Permisiune BLUETOOTH_CONNECT lipsă", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun readingShowsEstimateAndColoursCircleByRange() {
        val sensor = sensor()
        sensor.send("RED: 42500 IR: 38000 TEMP: 27.1 HUM: 65.2")
        assertEquals("105.1", text(R.id.glucose_value))
        assertEquals(colour(android.R.color.holo_green_light), circleColour())
        // With TEMP and HUM missing the estimate is RED * 0.002 + 20.
        val bands = mapOf(
            19999 to android.R.color.holo_red_dark, 20000 to android.R.color.holo_red_light,
            30000 to android.R.color.holo_green_light, 80000 to android.R.color.holo_green_light,
            80001 to android.R.color.holo_orange_dark,
        )
        for ((red, expected) in bands) {
            sensor.send("RED: $red")
            assertEquals("RED: $red", colour(expected), circleColour())
        }
        // A line without RED still updates the value; the test expects 104.0.
        sensor.send("IR: 1")
        assertEquals("104.0", text(R.id.glucose_value))
    }

    @Test
    fun fiveReadingsInABandPostThatBandsNotification() {
        val sensor = sensor()
        // 90000 gives 200, in the high band. After this denied run, four more post nothing and the
        // fifth does, so a full run of five is needed again.
        repeat(5) { sensor.send("RED: 90000") }
        assertTrue("no permission", shadowOf(notifications).allNotifications.isEmpty())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        repeat(4) { sensor.send("RED: 90000") }
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
        sensor.send("RED: 90000")
        assertEquals("high_glucose", shadowOf(notifications).getNotification(1).channelId)

        // 25000 gives 70, the low band; the 42500 reading between the groups breaks the run, so
        // only the fifth 25000 after it posts.
        repeat(4) { sensor.send("RED: 25000") }
        sensor.send("RED: 42500")
        repeat(4) { sensor.send("RED: 25000") }
        assertNull(shadowOf(notifications).getNotification(2))
        sensor.send("RED: 25000")
        assertEquals("low_glucose", shadowOf(notifications).getNotification(2).channelId)

        // 10000 gives 40, which goes to the critical channel; ids count up 1, 2 and 3 with each
        // alert.
        repeat(5) { sensor.send("RED: 10000") }
        assertEquals("critical_glucose", shadowOf(notifications).getNotification(3).channelId)
    }

    @Test
    fun rangeButtonsShowOnlyTheLastHoursWithTimeLabels() {
        // UTC and a clock jump of whole days keep the labels at 00:00, 00:01 and 04:01 on any
        // machine.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        ShadowSystemClock.advanceBy(Duration.ofDays(19723))
        val sensor = sensor()
        sensor.send("RED: 42500")
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        sensor.send("RED: 45000")
        ShadowSystemClock.advanceBy(Duration.ofHours(4))
        sensor.send("RED: 50000")
        // The readings span 4 h 1 min, so six hours shows all three.
        activity.findViewById<TextView>(R.id.btn_6h).performClick()
        val entries = chart.data!!.dataSet.entries
        assertEquals(listOf("00:00", "00:01", "04:01"), entries.map { chart.xAxis.valueFormatter!!.getFormattedValue(it.x) })
        // Only the 04:01 reading lies within three hours of the latest one.
        activity.findViewById<TextView>(R.id.btn_3h).performClick()
        assertEquals(1, chart.data!!.dataSet.entries.size)
    }

    @Test
    fun tapOnChartShowsTheNearestReadingInTheMarker() {
        val sensor = sensor()
        sensor.send("RED: 42500 IR: 38000 TEMP: 27.1 HUM: 65.2")
        ShadowSystemClock.advanceBy(Duration.ofHours(1))
        sensor.send("RED: 70000")
        // The right edge is nearest the 70000 reading, which the formula turns into 160. The left
        // edge picks the first reading, shown rounded from 105.1 to 105.
        tap(chart, chart.width - 1f, chart.height / 2f)
        assertEquals("Glicemie: 160 mg/dL", chart.marker!!.findViewById<TextView>(R.id.marker_text).text)
        tap(chart, 0f, chart.height / 2f)
        assertEquals("Glicemie: 105 mg/dL", chart.marker!!.findViewById<TextView>(R.id.marker_text).text)
    }
}
