/*
 * Installs one MicroEmulator J2SE device for the whole process so tests can create lcdui fonts,
 * images and graphics without a window.
 */
package unnamed;

import java.io.InputStream;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Installs MicroEmulator's default device so that tests can use lcdui Font, Image and Graphics. */
final class TestDevice
{
    static void install()
    {
        // DeviceFactory holds a single global device, so a second call returns at once and any
        // test may call install.
        if (DeviceFactory.getDevice() != null) {
            return;
        }
        // No display component is given because nothing is shown on screen. Resources resolve
        // through the test class loader, and browser requests are refused.
        EmulatorContext context = new EmulatorContext() {
            private DeviceDisplay display = new J2SEDeviceDisplay(this);
            private FontManager fonts = new J2SEFontManager();
            private InputMethod input = new J2SEInputMethod();

            public DisplayComponent getDisplayComponent() { return null; }
            public InputMethod getDeviceInputMethod() { return this.input; }
            public DeviceDisplay getDeviceDisplay() { return this.display; }
            public FontManager getDeviceFontManager() { return this.fonts; }
            public InputStream getResourceAsStream(String name) { return TestDevice.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        J2SEDevice device = new J2SEDevice();
        device.init(context, "org/microemu/device/default/device.xml");
        // Registered only after init, so no other caller can see a half-built device.
        DeviceFactory.setDevice(device);
    }
}
