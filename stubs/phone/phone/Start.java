// The start command's entry: launches the app on the phone stand-in under Robolectric and reads
// typed lines until end of input (see the README for what may be typed).
package phone;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

public final class Start {

  @RunWith(RobolectricTestRunner.class)
  public static class Session {
    @Test
    public void run() throws Exception {
      Phone phone = Phone.launch();
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
      String line;
      while ((line = in.readLine()) != null) {
        if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
          System.out.println("> " + line);
          phone.type(line);
        }
      }
    }
  }

  public static void main(String[] args) {
    Result result = new JUnitCore().run(Session.class);
    for (Failure failure : result.getFailures()) {
      System.err.println(failure.getTrace());
    }
    System.exit(result.wasSuccessful() ? 0 : 1);
  }
}
