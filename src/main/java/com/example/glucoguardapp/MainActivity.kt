/*
 * Runs the glucose-monitoring screen. It scans for BLE devices through BleManager and connects to
 * one, turns each received text reading into an estimated glucose value, and shows that value as a
 * number, a coloured circle and a time-windowed line chart. Device and data callbacks are posted
 * to the UI thread before they touch the shared lists, views or counters. Each reading is added to
 * an in-memory history, and the 3h/6h/12h/24h buttons re-filter that history without discarding
 * anything. When readings keep falling in the same out-of-range band, a notification goes out on
 * one of three channels created at startup.
 */
package com.example.glucoguardapp

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri

import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.utils.ColorTemplate
import com.github.mikephil.charting.utils.MPPointF

class MainActivity : AppCompatActivity() {
    /**
     * Distinct request codes let a permission result be matched to the request that produced it.
     */
    private val REQUEST_BLE_PERMISSIONS = 101
    private val REQUEST_NOTIFICATION_PERMISSION = 102
    private lateinit var bleManager: BleManager

    // UI
    private lateinit var glucoseCircle: CardView
    private lateinit var glucoseValue: TextView
    private lateinit var rawDataText: TextView
    private lateinit var glucoseChart: LineChart
    private lateinit var spinner: Spinner
    private lateinit var connectButton: Button
    /**
     * deviceList and deviceNames are only appended together, in the same UI-thread block, so
     * spinner position N always refers to deviceList[N].
     */
    private val deviceList = mutableListOf<BluetoothDevice>()
    private val deviceNames = mutableListOf<String>()
    private lateinit var spinnerAdapter: ArrayAdapter<String>

    // Grafic
    data class GlucoseEntry(val timestamp: Long, val value: Float)
    /**
     * Holds every reading since the activity was created, in arrival order, and is never trimmed;
     * the chart shows only a filtered view of it.
     */
    private val allGlucoseData = mutableListOf<GlucoseEntry>()
    private var entryIndex = 0f
    /**
     * Starts at 3 so the first chart matches the 3h button.
     */
    private var selectedHours = 3

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Each counter counts readings in its band since the last in-range reading or since its own
     * last alert.
     */
    private var highGlucoseCounter = 0 // > 180
    private var lowGlucoseCounter = 0 // < 80
    private var criticalGlucoseCounter = 0 // < 60

    // --- 1. INITIALIZARE ---
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            setContentView(R.layout.activity_main)

            bleManager = BleManager(this)

            // Preiei toate view-urile
            glucoseCircle = findViewById(R.id.glucose_circle)
            glucoseValue = findViewById(R.id.glucose_value)
            rawDataText = findViewById(R.id.raw_data_text)
            glucoseChart = findViewById(R.id.glucose_chart)
            spinner = findViewById(R.id.device_spinner)
            connectButton = findViewById(R.id.connect_button)

            // Adapter spinner
            spinnerAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, deviceNames)
            // The adapter wraps deviceNames itself, so appending a name and calling
            // notifyDataSetChanged is enough to show it.
            spinner.adapter = spinnerAdapter

            // Scanează doar dacă userul atinge spinner-ul
            spinner.setOnTouchListener { _, _ ->
                checkAndRequestPermissions()
                // Returning false leaves the touch unconsumed, so the spinner still opens its
                // dropdown after the permission check or scan runs.
                false
            }

            // Conectare la device selectat
            connectButton.setOnClickListener {
                // An empty spinner reports position -1, which fails the indices check, so the
                // click does nothing.
                val selectedIndex = spinner.selectedItemPosition
                if (selectedIndex in deviceList.indices) {
                    // Connecting and reading device.name both need BLUETOOTH_CONNECT on newer
                    // Android versions, so this is checked before either happens.
                    val hasPermission = ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ) == PackageManager.PERMISSION_GRANTED
                    if (hasPermission) {
                        val device = deviceList[selectedIndex]
                        bleManager.connectToDevice(device)
                        Toast.makeText(this, "Conectare la ${device.name ?: device.address}", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this, "Permisiune BLUETOOTH_CONNECT lipsă", Toast.LENGTH_SHORT).show()
                    }
                }
            }

            // Butonul 3h
            findViewById<Button>(R.id.btn_3h).setOnClickListener {
                // The time buttons only change the window and redraw; no new reading is added.
                selectedHours = 3
                updateChartFromFilteredData()
            }
            // Butonul 6h
            findViewById<Button>(R.id.btn_6h).setOnClickListener {
                selectedHours = 6
                updateChartFromFilteredData()
            }
            // Butonul 12h
            findViewById<Button>(R.id.btn_12h).setOnClickListener {
                selectedHours = 12
                updateChartFromFilteredData()
            }
            // Butonul 24h
            findViewById<Button>(R.id.btn_24h).setOnClickListener {
                selectedHours = 24
                updateChartFromFilteredData()
            }

            // Scanează pentru device-uri noi (nu deschide conexiunea automat)
            bleManager.setOnDeviceFound { device ->
                if (!deviceList.contains(device) && device.name != null) {
                    runOnUiThread {
                        deviceList.add(device)
                        deviceNames.add(device.name)
                        spinnerAdapter.notifyDataSetChanged()
                    }
                }
            }

            // Primește și procesează datele BLE
            bleManager.setOnDataReceived { data ->
                runOnUiThread {
                    processBleData(data)
                }
            }

            // The axes and marker are set up before any reading can arrive and replace the chart
            // data.
            initChart()

            createNotificationChannels()
            // From API 33 the alerts need this permission.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTIFICATION_PERMISSION)
        } catch (e: Exception) {
            // Any failure during setup is logged and shown rather than crashing, but the lateinit
            // fields assigned after the failing step stay unset.
            Log.e("MainActivity", "CRASH în onCreate: ${e.message}", e)
            Toast.makeText(this, "Eroare la pornirea aplicației: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The isInitialized guard covers an onCreate that threw before bleManager was assigned, since
     * touching an unset lateinit throws.
     */
    override fun onDestroy() {
        // Stops the scan and closes the connection.
        if (::bleManager.isInitialized) bleManager.close()
        super.onDestroy()
    }

    // --- 2. PROCESARE DATE ---
    // --- Verificare glicemie și afișare culoare circle ---
    private fun processBleData(data: String) {
        // Afișează datele brute
        rawDataText.text = data
        // For "RED: 42500 IR: 38000 TEMP: 27.1 HUM: 65.2" this gives 85 + 13.55 + 6.52 = 105.07.
        val glucose = extractEstimatedGlucose(data)
        // Uses the default locale, so 105.07 shows as "105.1" or, in comma-decimal locales,
        // "105,1".
        glucoseValue.text = String.format("%.1f", glucose)
        // --- Notificări și alerte ---
        when {
            // The branches are checked in order, so exactly 60 falls into the low band and values
            // from 80 to 180 inclusive are in range.
            glucose < 60 -> {
                criticalGlucoseCounter++
                if (criticalGlucoseCounter >= 5) {
                    sendGlucoseNotification("critical_glucose", "Glicemie critică!", "Valoare sub 60 mg/dL", 3)
                    criticalGlucoseCounter = 0
                }
            }
            // A reading below 60 increments only the critical counter and leaves this one
            // untouched; moving between alert bands never resets the other counters.
            glucose < 80 -> {
                lowGlucoseCounter++
                if (lowGlucoseCounter >= 5) {
                    sendGlucoseNotification("low_glucose", "Hipoglicemie!", "Valoare sub 80 mg/dL", 2)
                    lowGlucoseCounter = 0
                }
            }
            // The fifth counted reading fires the alert and resets the counter, so a sustained
            // high state re-alerts every five readings.
            glucose > 180 -> {
                highGlucoseCounter++
                if (highGlucoseCounter >= 5) {
                    sendGlucoseNotification("high_glucose", "Hiperglicemie!", "Valoare peste 180 mg/dL", 1)
                    highGlucoseCounter = 0
                }
            }
            else -> {
                // Resetează contoarele dacă valoarea nu mai e alertă
                highGlucoseCounter = 0
                // Only an in-range reading clears all three counters.
                lowGlucoseCounter = 0
                criticalGlucoseCounter = 0
            }
        }

        // --- Schimbă culoarea circle-ului ---
        when {
            // Uses the same thresholds and order as the alert branches above, so the colour always
            // matches the band that was counted.
            glucose < 60 -> {
                glucoseCircle.setCardBackgroundColor(ContextCompat.getColor(this, android.R.color.holo_red_dark))
            }
            glucose < 80 -> {
                glucoseCircle.setCardBackgroundColor(ContextCompat.getColor(this, android.R.color.holo_red_light))
            }
            glucose > 180 -> {
                glucoseCircle.setCardBackgroundColor(ContextCompat.getColor(this, android.R.color.holo_orange_dark))
            }
            else -> {
                glucoseCircle.setCardBackgroundColor(ContextCompat.getColor(this, android.R.color.holo_green_light))
            }
        }
        // --- Actualizează graficul ---
        updateChart(glucose.toFloat())
    }

    /**
     * Each field falls back to a default when it is missing or unparsable, so a string with none
     * of them yields 42000*0.002 + 27*0.5 + 65*0.1 = 84 + 13.5 + 6.5 = 104.0.
     */
    private fun extractEstimatedGlucose(data: String): Double {
        // Exemplu: din "RED: 42500 IR: 38000 TEMP: 27.1 HUM: 65.2"
        val red = Regex("RED: (\\d+)").find(data)?.groupValues?.get(1)?.toIntOrNull() ?: 42000
        val temp = Regex("TEMP: ([\\d.]+)").find(data)?.groupValues?.get(1)?.toDoubleOrNull() ?: 27.0
        val hum = Regex("HUM: ([\\d.]+)").find(data)?.groupValues?.get(1)?.toDoubleOrNull() ?: 65.0

        // Formulă demo: (valoare RED * factor) + (temp * 0.5) + (hum * 0.1)
        return red * 0.002 + (temp * 0.5) + (hum * 0.1)
    }

    // --- 3. GRAFIC ---
    private fun initChart() {
        glucoseChart.description.isEnabled = false
        glucoseChart.setTouchEnabled(true)
        glucoseChart.setDragEnabled(true)
        glucoseChart.setScaleEnabled(true)
        glucoseChart.setPinchZoom(true)

        // X Axis (timp)
        val xAxis = glucoseChart.xAxis
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.setDrawGridLines(false)

        // Y Axis (glicemie)
        glucoseChart.axisLeft.isEnabled = false
        val rightAxis = glucoseChart.axisRight
        rightAxis.setDrawGridLines(false)
        // The axis is fixed at 40–400, so values outside that range are drawn off-scale instead of
        // rescaling the axis.
        rightAxis.axisMinimum = 40f // sau minim asteptat
        rightAxis.axisMaximum = 400f // sau max asteptat
        rightAxis.setLabelCount(8)
        rightAxis.granularity = 10f

        // marker de click
        val marker = GlucoseMarkerView(this, R.layout.marker_view)
        // Tapping a point shows GlucoseMarkerView for that entry.
        glucoseChart.marker = marker
    }

    /**
     * The timestamp is the phone clock at the moment of receipt, not a time carried in the BLE
     * data.
     */
    private fun updateChart(value: Float) {
        val now = System.currentTimeMillis()
        allGlucoseData.add(GlucoseEntry(now, value))
        updateChartFromFilteredData()
    }

    // Functie care filtreaza datele din ultimele 'selectedHours' ore
    fun updateChartFromFilteredData() {
        val now = System.currentTimeMillis()
        // Int arithmetic is enough here: at 24 hours the span is 86,400,000 ms, well under
        // Int.MAX_VALUE.
        val cutoffTime = now - selectedHours * 60 * 60 * 1000
        // Older entries remain in allGlucoseData, so switching to a wider window brings them back.
        val filteredEntries = allGlucoseData.filter { it.timestamp >= cutoffTime }

        // x counts from cutoffTime: a Float of epoch millis is off by up to a minute.
        val chartEntries = filteredEntries.map {
            // With a 3h window, a reading taken one hour ago gets x = 2h = 7,200,000, which a
            // Float holds exactly.
            Entry((it.timestamp - cutoffTime).toFloat(), it.value)
        }

        // The data set is rebuilt from scratch on every call, so its styling must be reapplied
        // here each time.
        val dataSet = LineDataSet(chartEntries, "Glicemie (mg/dL)").apply {
            setDrawCircles(false)
            color = ColorTemplate.getHoloBlue()
            lineWidth = 2f
        }
        glucoseChart.data = LineData(dataSet)
        // The formatter captures this call's cutoffTime and adds it back to x to recover
        // wall-clock time, so it has to be replaced whenever the data is rebuilt.
        glucoseChart.xAxis.valueFormatter = object : ValueFormatter() {
            override fun getFormattedValue(value: Float): String {
                return try {
                    val sdf = java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault())
                    sdf.format(java.util.Date(cutoffTime + value.toLong()))
                } catch (e: Exception) {
                    ""
                }
            }
        }
        // Forces a redraw with the new data and formatter.
        glucoseChart.invalidate()
    }

    // --- 4. BLUETOOTH & PERMISIUNI ---
    private fun checkAndRequestPermissions() {
        // Only the permissions still missing are requested.
        val permissions = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.BLUETOOTH_SCAN)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.BLUETOOTH_CONNECT)

        if (permissions.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, permissions.toTypedArray(), REQUEST_BLE_PERMISSIONS)
        } else {
            // The scan starts only when both permissions are already granted; a call that has to
            // request them does not scan.
            bleManager.startScan()
        }
    }
    // --- 5. NOTIFICĂRI ---
    private fun createNotificationChannels() {
        // Notification channels exist only from API 26, and sound is configured per channel rather
        // than per notification from that level on.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The raw resource IDs are built into android.resource URIs so each channel can play
            // its own bundled sound.
            val soundUriHigh = "android.resource://${packageName}/${R.raw.alert_high}".toUri()
            val soundUriLow = "android.resource://${packageName}/${R.raw.alert_low}".toUri()
            val soundUriCritical = "android.resource://${packageName}/${R.raw.alert_hipo}".toUri()

            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()

            val manager = getSystemService(NotificationManager::class.java)
            // These channel ids are the same strings passed to sendGlucoseNotification, and the
            // two must stay in sync.
            val channels = listOf(
                NotificationChannel(
                    "high_glucose",
                    "Hiperglicemie",
                    NotificationManager.IMPORTANCE_DEFAULT
                ).apply {
                    description = "Notificări pentru glicemie > 180"
                    setSound(soundUriHigh, audioAttributes)
                },
                NotificationChannel(
                    "low_glucose",
                    "Hipoglicemie",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "Notificări pentru glicemie < 80"
                    setSound(soundUriLow, audioAttributes)
                },
                NotificationChannel(
                    "critical_glucose",
                    "Glicemie critică",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "Notificări pentru glicemie < 60"
                    setSound(soundUriCritical, audioAttributes)
                }
            )

            // Creating a channel whose id already exists does not change its sound or importance,
            // so edits here do not reach existing installs.
            channels.forEach { channel ->
                manager?.createNotificationChannel(channel)
            }
        }
    }

    /**
     * The notificationId is fixed per band (high 1, low 2, critical 3), so each band's new alert
     * replaces its previous one instead of stacking.
     */
    private fun sendGlucoseNotification(
        channelId: String,
        title: String,
        message: String,
        notificationId: Int
    ) {
        // Fără permisiunea POST_NOTIFICATIONS nu se trimite nimic
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // A denied permission drops the alert silently, and the counter has already been reset
            // by the caller.
            return
        }

        // Construiește notificarea
        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(title)
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_HIGH)

        // Posting with an existing id updates that notification in place.
        with(NotificationManagerCompat.from(this)) {
            notify(notificationId, builder.build())
        }
    }

    // --- 6. TOOLTIP LA CLICK ---
    class GlucoseMarkerView(context: Context, layoutResource: Int) : MarkerView(context, layoutResource) {
        /**
         * Looked up once from the inflated marker layout and reused on every highlight.
         */
        private val markerText: TextView = findViewById(R.id.marker_text)

        override fun refreshContent(e: Entry?, highlight: Highlight?) {
            // The value is truncated toward zero, so 105.07 shows as 105; a null entry shows 0.
            markerText.text = "Glicemie: ${e?.y?.toInt() ?: 0} mg/dL"
            super.refreshContent(e, highlight)
        }

        override fun getOffset(): MPPointF {
            // Shifting by half the width and the full height puts the marker centred above the
            // tapped point.
            return MPPointF(-(width / 2f), -height.toFloat())
        }
    }
}
