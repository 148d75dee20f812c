/*
 * The start's phone: switches the Phone stand-in on and runs commands, one a line, from the file named
 * by the system property phone.commands, or else from standard input, printing the screen after each.
 * The system property phone.qualifiers (e.g. "xlarge-land", a tablet) sets the device's resource
 * qualifiers before the app starts.
 */
package dk.daltario.dialognet.phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneRun {

    @Test
    public void run() throws IOException {
        String file = System.getProperty("phone.commands", "");
        InputStream in = file.isEmpty() ? System.in : new FileInputStream(file);
        BufferedReader commands = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String qualifiers = System.getProperty("phone.qualifiers", "");
        if (!qualifiers.isEmpty()) {
            RuntimeEnvironment.setQualifiers(qualifiers);
        }
        Phone phone = new Phone();
        System.out.println(phone.screen());
        String line;
        while ((line = commands.readLine()) != null) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            System.out.println(phone.run(line));
        }
    }
}
