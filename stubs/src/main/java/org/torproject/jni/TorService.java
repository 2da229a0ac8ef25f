// Stand-in for tor-android's TorService (its real class loads a native Tor, which can't run here):
// started with the START action it listens on a loopback port as its SOCKS port, reports the
// bootstrap phase of that start and sends the STATUS broadcast. It builds no Tor circuits: a
// connection to the port is accepted and closed.
package org.torproject.jni;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class TorService extends Service {
    public static final String ACTION_START = "org.torproject.android.intent.action.START";
    public static final String ACTION_STATUS = "org.torproject.android.intent.action.STATUS";
    public static final String EXTRA_STATUS = "org.torproject.android.intent.extra.STATUS";

    public static volatile int socksPort = -1;

    private ServerSocket socks;

    public class LocalBinder extends Binder {
        public TorService getService() {
            return TorService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_START.equals(intent.getAction()) && socks == null) {
            sendStatus("STARTING");
            try {
                socks = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                Log.e("TorService", "SOCKS port could not be opened", e);
                sendStatus("OFF");
                return START_NOT_STICKY;
            }
            ServerSocket server = socks;
            Thread acceptor = new Thread(() -> {
                while (!server.isClosed()) {
                    try (Socket ignored = server.accept()) {
                        // no circuit behind the port
                    } catch (IOException closed) {
                        return;
                    }
                }
            }, "tor-socks");
            acceptor.setDaemon(true);
            acceptor.start();
            socksPort = server.getLocalPort();
            sendStatus("ON");
        }
        return START_STICKY;
    }

    public int getSocksPort() {
        return socks != null ? socks.getLocalPort() : -1;
    }

    public String getInfo(String key) {
        if (!"status/bootstrap-phase".equals(key)) {
            return null;
        }
        return socks != null
                ? "NOTICE BOOTSTRAP PROGRESS=100 TAG=done SUMMARY=\"Done\""
                : "NOTICE BOOTSTRAP PROGRESS=0 TAG=starting SUMMARY=\"Starting\"";
    }

    @Override
    public void onDestroy() {
        if (socks != null) {
            try {
                socks.close();
            } catch (IOException ignored) {
            }
            socks = null;
            socksPort = -1;
            sendStatus("OFF");
        }
        super.onDestroy();
    }

    private void sendStatus(String status) {
        sendBroadcast(new Intent(ACTION_STATUS).putExtra(EXTRA_STATUS, status).setPackage(getPackageName()));
    }
}
