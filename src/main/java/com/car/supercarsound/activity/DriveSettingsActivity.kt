/*
 * Lets the user edit the driving parameters held in EngineSound and RevGearSimulator, and stores
 * them in the "drive_params" preferences. onCreate first has RevGearSimulator load its saved
 * values, then builds a scrolling form in code, seeding each field from the current in-memory
 * values through addField. Save parses every field before assigning anything, then writes the
 * values into both objects and into preferences. Reset restores the simulator's BYD defaults and
 * clears its stored keys without touching the EngineSound values.
 */
package com.car.supercarsound.activity

import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.car.supercarsound.audio.EngineSound
import com.car.supercarsound.audio.RevGearSimulator

class DriveSettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val prefs = getSharedPreferences("drive_params", MODE_PRIVATE)
        // This must run before the fields below are built, because they take RevGearSimulator's
        // values as their initial text.
        RevGearSimulator.loadPrefs(prefs)

        val sv = ScrollView(this)
        sv.fitsSystemWindows = true
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(64, 64, 64, 64)
        sv.addView(root)
        setContentView(sv)

        val title = TextView(this).apply {
            text = "驾驶参数设置"; textSize = 22f; setTextColor(Color.BLACK)
            gravity = Gravity.CENTER; setPadding(0, 0, 0, 32)
        }
        root.addView(title)

        val etAccel = addField(root, "加速率 (km/h每秒)", EngineSound.SPEED_ACCEL_RATE.toString(), InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        val etCooldown = addField(root, "换挡冷却时间 (毫秒)", EngineSound.SHIFT_COOLDOWN.toString(), InputType.TYPE_CLASS_NUMBER)

        val thresholds = EngineSound.GEAR_UP_THRESHOLDS
        val etThresholds = mutableListOf<EditText>()
        // Index 0 gets no field: for 6 thresholds, fields are made for indices 1 to 5, labelled
        // 1→2 through 5→6, and save rebuilds index 0 as 0f.
        for (i in 1 until thresholds.size) {
            // toInt truncates the shown value, so a stored 45.5 appears as 45 and is saved back as
            // 45 unless edited.
            etThresholds.add(addField(root, "${i}档→${i + 1}档 切换速度 (km/h)", thresholds[i].toInt().toString(), InputType.TYPE_CLASS_NUMBER))
        }

        val rpmTitle = TextView(this).apply {
            text = "BYD引擎 档位参数 (默认按BYD版本)"; textSize = 17f; setTextColor(Color.BLACK)
            gravity = Gravity.CENTER; setPadding(0, 40, 0, 8)
        }
        root.addView(rpmTitle)

        val etRevRate = addField(root, "提速快慢 (越大越快, BYD默认4.5)", RevGearSimulator.revRate.toString(), InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        val etGasRatio = addField(root, "逐挡扭矩系数 (BYD默认0.6)", RevGearSimulator.gearGasRatio.toString(), InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)

        val etShiftUp = mutableListOf<EditText>()
        // There is one field per upshift entry, and entry i is labelled as the shift from gear i+1
        // to gear i+2.
        for (i in RevGearSimulator.shiftUpRpm.indices) {
            etShiftUp.add(addField(root, "${i + 1}档→${i + 2}档 升挡转速 (rpm)", RevGearSimulator.shiftUpRpm[i].toInt().toString(), InputType.TYPE_CLASS_NUMBER))
        }

        val btnReset = Button(this).apply {
            text = "恢复BYD默认"; textSize = 15f
        }
        root.addView(btnReset)
        btnReset.setOnClickListener {
            RevGearSimulator.resetToBydDefaults()
            // This also removes byd_shiftDuration and byd_shiftDownRpm, which this form never
            // writes, and leaves the EngineSound keys as they are.
            prefs.edit().remove("byd_revRate").remove("byd_gearGasRatio")
                .remove("byd_shiftDuration").remove("byd_shiftUpRpm").remove("byd_shiftDownRpm").apply()
            etRevRate.setText(RevGearSimulator.revRate.toString())
            etGasRatio.setText(RevGearSimulator.gearGasRatio.toString())
            // Only the simulator fields are refreshed; the accel, cooldown and threshold boxes
            // keep whatever is typed in them.
            etShiftUp.forEachIndexed { i, et -> et.setText(RevGearSimulator.shiftUpRpm[i].toInt().toString()) }
            Toast.makeText(this, "已恢复BYD默认", Toast.LENGTH_SHORT).show()
        }

        val btnRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            setPadding(0, 48, 0, 0)
        }
        val btnSave = Button(this).apply { text = "保存"; textSize = 16f }
        val btnCancel = Button(this).apply { text = "取消"; textSize = 16f }
        // Zero width with weight 1 splits the row evenly, with cancel on the left and save on the
        // right.
        btnRow.addView(btnCancel, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        btnRow.addView(btnSave, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        root.addView(btnRow)

        // Cancel leaves without saving, but a reset done earlier stays in effect, because reset
        // writes to the simulator and preferences at once.
        btnCancel.setOnClickListener { finish() }
        btnSave.setOnClickListener {
            // All parsing happens before the first assignment, so a blank or malformed field
            // throws here and leaves every in-memory value and stored preference unchanged.
            try {
                val accel = etAccel.text.toString().toFloat()
                val cooldown = etCooldown.text.toString().toLong()
                // The array is sized one larger than the field list, so its length matches the
                // array it replaces, with index 0 fixed at 0f.
                val thresholdArr = FloatArray(etThresholds.size + 1) { i ->
                    if (i == 0) 0f else etThresholds[i - 1].text.toString().toFloat()
                }

                val revRate = etRevRate.text.toString().toFloat()
                val gearGas = etGasRatio.text.toString().toFloat()
                val shiftUpArr = FloatArray(etShiftUp.size) { i -> etShiftUp[i].text.toString().toFloat() }
                EngineSound.SPEED_ACCEL_RATE = accel
                EngineSound.SHIFT_COOLDOWN = cooldown
                EngineSound.GEAR_UP_THRESHOLDS = thresholdArr
                RevGearSimulator.revRate = revRate
                RevGearSimulator.gearGasRatio = gearGas
                RevGearSimulator.shiftUpRpm = shiftUpArr

                // Arrays are stored as comma-joined strings; for example, thresholds [0, 20, 40]
                // become "0.0,20.0,40.0".
                prefs.edit()
                    .putFloat("accel_rate", accel)
                    .putLong("shift_cooldown", cooldown)
                    .putString("gear_thresholds", thresholdArr.joinToString(","))
                    .putFloat("byd_revRate", revRate)
                    .putFloat("byd_gearGasRatio", gearGas)
                    .putString("byd_shiftUpRpm", shiftUpArr.joinToString(","))
                    .apply()
                Toast.makeText(this, "已保存", Toast.LENGTH_SHORT).show()
                finish()
            } catch (e: Exception) {
                Toast.makeText(this, "参数格式错误", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Appends a label and then a full-width edit box prefilled with default to parent, and returns
     * the box so the save handler can read it later.
     */
    private fun addField(parent: LinearLayout, label: String, default: String, inputType: Int): EditText {
        val tv = TextView(this).apply {
            text = label; textSize = 15f; setTextColor(0xFF333333.toInt())
            setPadding(0, 32, 0, 8)
        }
        parent.addView(tv)
        val et = EditText(this).apply {
            setText(default); this.inputType = inputType; textSize = 18f
            setTextColor(Color.BLACK); setBackgroundResource(android.R.drawable.edit_text)
            setPadding(16, 12, 16, 12)
        }
        parent.addView(et, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return et
    }
}
