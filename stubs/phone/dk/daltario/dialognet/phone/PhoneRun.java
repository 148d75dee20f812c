/*
 * The start's phone: switches the Phone stand-in on and runs commands, one a line, from the file named
 * by the system property phone.commands, or else from standard input, printing the screen after each.
 */
package dk.daltario.dialognet.phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
