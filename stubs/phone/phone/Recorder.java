// Part of the phone stand-in: standard output that also keeps each printed line, so that a test
// reads what the app, its JavaScript stand-in and the phone printed.
package phone;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class Recorder extends PrintStream {
  private final List<String> lines = Collections.synchronizedList(new ArrayList<>());

  private Recorder(PrintStream out) {
    super(out, true);
  }

  static Recorder install() {
    if (!(System.out instanceof Recorder)) {
      System.setOut(new Recorder(System.out));
    }
    return (Recorder) System.out;
  }

  @Override
  public void println(String line) {
    lines.add(line);
    super.println(line);
  }

  int size() {
    return lines.size();
  }

  List<String> since(int from) {
    synchronized (lines) {
      return new ArrayList<>(lines.subList(from, lines.size()));
    }
  }
}
