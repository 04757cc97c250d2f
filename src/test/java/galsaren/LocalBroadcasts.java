/*
 * Collects local broadcasts for tests. One receiver is registered for each given action, and it
 * appends every delivered intent to a list that the caller reads afterwards.
 */
package galsaren;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the local broadcasts of the given actions in the order they are delivered.
 */
public final class LocalBroadcasts {
  private LocalBroadcasts() {
  }

  public static List<Intent> listen(Context context, String... actions) {
    List<Intent> received = new ArrayList<>();
    BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        received.add(intent);
      }
    };
    // The same receiver serves every action, so intents of different actions share one list in
    // delivery order. Nothing here unregisters the receiver.
    for (String action : actions) {
      LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(action));
    }
    return received;
  }
}
