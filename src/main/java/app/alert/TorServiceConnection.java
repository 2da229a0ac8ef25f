/*
 * Service connection that stores the bound TorService in its TorController on connect and clears
 * it on disconnect, setting serviceBound to match. PollTask uses the static port when no service
 * is stored.
 */
package app.alert;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.torproject.jni.TorService;

public final class TorServiceConnection implements ServiceConnection {

  public final TorController owner;

  public TorServiceConnection(TorController owner) {
    this.owner = owner;
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder service) {
    owner.torService = ((TorService.LocalBinder) service).getService();
    owner.serviceBound = true;
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    owner.torService = null;
    owner.serviceBound = false;
  }
}
