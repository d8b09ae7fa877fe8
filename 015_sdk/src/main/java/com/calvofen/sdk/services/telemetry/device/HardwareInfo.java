/*
 * Collects device hardware and platform details for telemetry: total RAM, screen size in pixels,
 * density and diagonal, device identifiers, time zone, CPU name and Android version. Memory and
 * screen values are read once in the constructor and kept in final fields. The other getters read
 * Build, TimeZone or /proc/cpuinfo each time they are called.
 */
package com.calvofen.sdk.services.telemetry.device;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;
import android.view.WindowMetrics;

import androidx.annotation.NonNull;

import com.calvofen.sdk.utils.Map;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Date;
import java.util.TimeZone;

public class HardwareInfo {
    private final long ram;
    private final Point screen;
    private final int screenDensityDpi;
    private final double screenSizeInches;

    /**
     * The context must be able to supply both the activity and window system services, because
     * both are cast and used without a null check.
     */
    public HardwareInfo(@NonNull Context context) {
        ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);

        // totalMem is the total memory the kernel can access, in bytes.
        ram = memInfo.totalMem;

        screenDensityDpi = context.getResources().getConfiguration().densityDpi;

        final WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // On API 30 and later, the bounds of the maximum window metrics give the full display
        // size. Older versions use Display.getRealSize, which also reports the whole display
        // rather than the app area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics wm = window.getMaximumWindowMetrics();
            final Rect bounds = wm.getBounds();
            int deviceHeight = bounds.height();
            int deviceWidth = bounds.width();
            // Gets the diagonal by converting each side from pixels to inches with the configured
            // density. For example, 1080x2340 at 440 dpi gives sqrt(2.45² + 5.32²), about 5.86.
            // The density is the configured bucket value, so the result is approximate.
            screenSizeInches = Math.sqrt(Math.pow((double) deviceWidth / screenDensityDpi, 2) + Math.pow((double) deviceHeight / screenDensityDpi, 2));
            screen = new Point();
            screen.set(deviceWidth, deviceHeight);
        } else {
            Display display = window.getDefaultDisplay();
            Point realSize = new Point();
            display.getRealSize(realSize);
            screenSizeInches = Math.sqrt(Math.pow((double) realSize.x / screenDensityDpi, 2) + Math.pow((double) realSize.y / screenDensityDpi, 2));
            screen = new Point();
            screen.set(realSize.x, realSize.y);
        }
    }

    public long ram() {
        return ram;
    }

    /**
     * Width and height are pixel counts from the constructor, widened to long.
     */
    public long width() {
        return screen.x;
    }

    public long height() {
        return screen.y;
    }

    /**
     * The screen density expressed as dots-per-inch
     *
     * @return screen density as dots-per-inch
     */
    public int screenDensity() {
        return screenDensityDpi;
    }

    /**
     * Screen size in Inches.
     *
     * @return Size
     */
    public double screenSize() {
        return screenSizeInches;
    }

    public String deviceName() {
        return Build.DEVICE;
    }

    public String deviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public String deviceModel() {
        return Build.MODEL;
    }

    public String tz() {
        TimeZone tz = TimeZone.getDefault();
        // Asks for the short name for the offset now in effect, then rewrites "GMT" so offsets
        // read like "UTC+02:00".
        return tz.getDisplayName(tz.inDaylightTime(new Date()), TimeZone.SHORT).replace("GMT", "UTC");
    }

    /**
     * Holds keys to compare against cpuinfo keys after those are trimmed and their spaces replaced
     * by underscores, so "model name" matches "model_name".
     */
    private static final String[] EXPECTED = new String[]{
            "model_name",
            "cpu_model",
            "hardware"
    };

    /**
     * Scans every line of /proc/cpuinfo. When several lines match, the last one wins, with runs of
     * whitespace collapsed to single spaces. Returns "" if no key matches or reading throws.
     */
    public String cpu() {
        String cpu_name = "";
        try {
            BufferedReader br = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String str;
            while ((str = br.readLine()) != null) {
                // Only the text between the first and second colon is kept as the value. For
                // example, "model name : ARMv7 Processor" gives key "model_name" and value "ARMv7
                // Processor".
                String[] data = str.split(":");
                if (data.length > 1) {
                    String key = data[0].trim().replace(" ", "_");
                    if (Map.isInInsensitive(key, EXPECTED)) {
                        String value = data[1].trim();
                        cpu_name = value.replaceAll("\\s+", " ");
                    }
                }
            }
            br.close();
        } catch (Exception ex) {
            // DO nothing
        }

        return cpu_name;
    }

    public String os() {
        // Joins the platform name with the numeric API level, for example "android 33".
        return "android " + Build.VERSION.SDK_INT;
    }

    public String osName() {
        return "android";
    }

    public long version() {
        return Build.VERSION.SDK_INT;
    }
}
