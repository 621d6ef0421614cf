package com.evdaria.mqviewer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import app.storage.CommandServer;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Test helper that plays the check-in device: it connects to the viewer's server on port 9917,
 * encrypts each payload as the device does, sends a line and reads the answer.
 */
public class TestDevice implements Closeable {
    private final Socket socket;
    final BufferedReader in;

    public TestDevice() throws Exception {
        Socket connected = null;
        // Up to 51 attempts 100 ms apart, about 5 s, since the server thread may not be listening
        // yet.
        for (int i = 0; connected == null; i++) {
            try {
                connected = new Socket("127.0.0.1", 9917);
            } catch (IOException e) {
                if (i == 50) throw e;
                Thread.sleep(100);
            }
        }
        socket = connected;
        // A missing answer then fails with SocketTimeoutException after 5 s instead of hanging.
        socket.setSoTimeout(5000);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
    }

    /** Sends cmd with its payload encrypted under the connection key "k1"; null once closed. */
    public String send(String cmd, byte[] plain) throws Exception {
        return sendLine(line(cmd, plain));
    }

    /** The line for cmd, without its CR LF. */
    public static String line(String cmd, byte[] plain) throws Exception {
        // Key and IV come from "cmd," and "k1,", repeated to 16 bytes. For "hello": key[0] = 'h' +
        // 'k' = 104 + 107 = 211, cast to -45; iv[0] = 104 - 107 = -3.
        byte[] a = (cmd + ",").getBytes(UTF_8);
        byte[] b = "k1,".getBytes(UTF_8);
        byte[] key = new byte[16];
        byte[] iv = new byte[16];
        for (int i = 0; i < 16; i++) {
            key[i] = (byte) (a[i % a.length] + b[i % b.length]);
            iv[i] = (byte) (a[i % a.length] - b[i % b.length]);
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        // Line format: cmd, the connection key, then the Base64 cipher text, comma-separated.
        return cmd + ",k1," + Base64.getEncoder().encodeToString(cipher.doFinal(plain));
    }

    public String send(String cmd, String plain) throws Exception {
        return send(cmd, plain.getBytes(UTF_8));
    }

    public String sendLine(String line) throws IOException {
        try {
            // Every line ends in CR LF; the server answers one line per command.
            socket.getOutputStream().write((line + "\r\n").getBytes(UTF_8));
            socket.getOutputStream().flush();
            return in.readLine();
        } catch (SocketException e) {
            return null;
        }
    }

    /** The checkinb plain text: label NUL-padded to 20 bytes, status, 9 zeros, the photo. */
    public static byte[] photoRecord(String label, int status, byte[] photo) {
        // 30 header bytes: label in 0..19, status at 20, zeros in 21..29. The label must fit in 20
        // bytes or it runs into the status.
        byte[] record = new byte[30 + photo.length];
        byte[] labelBytes = label.getBytes(UTF_8);
        System.arraycopy(labelBytes, 0, record, 0, labelBytes.length);
        // Statuses above 127 wrap to negative bytes.
        record[20] = (byte) status;
        System.arraycopy(photo, 0, record, 30, photo.length);
        return record;
    }

    /** A whole check-in, each step answered "ok". */
    public void checkIn(String name, String password, String label, int status, byte[] photo) throws Exception {
        assertEquals("ok", send("hello", name));
        assertEquals("ok", send("hellob", password));
        assertEquals("ok", send("checkin", "x," + label + ",x,3,x,98.5"));
        assertEquals("ok", send("checkinb", photoRecord(label, status, photo)));
    }

    /** Ends the connection with "close", so that the server takes the next one at once. */
    @Override
    public void close() throws IOException {
        // The "close" answer is read, or null if the server already closed.
        sendLine("close");
        socket.close();
    }

    /** Fills the door screen and taps its button, as a person does, until any loading ends. */
    public static void submitDoor(MainActivity activity, String name, String password) throws Exception {
        ((EditText) activity.findViewById(R.id.etextfDoorDevname)).setText(name);
        ((EditText) activity.findViewById(R.id.etextfDoorDevPw)).setText(password);
        // The viewer opens only when both fields are filled; otherwise progress never shows and
        // the loop ends at once.
        activity.findViewById(R.id.btnfDoorRealQr).performClick();
        // Waits at most 250 × 20 ms = 5 s.
        for (int i = 0; i < 250 && activity.progressView.getVisibility() != View.GONE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Port 9917 is bound once per JVM: each test that opened the viewer stops the server. */
    public static void stopServer() throws Exception {
        CommandServer.ListenerThread thread = CommandServer.INSTANCE.listenerThread;
        if (thread == null) return;
        // Clearing running first keeps the thread from taking another connection once accept is
        // unblocked.
        thread.running = false;
        // Waits up to 5 s for the thread to create its socket, so there is one to close.
        for (int i = 0; thread.serverSocket == null && thread.isAlive() && i < 50; i++) {
            Thread.sleep(100);
        }
        // Closing the socket unblocks accept so the thread can end.
        if (thread.serverSocket != null) thread.serverSocket.close();
        thread.join(15000);
        // Cleared so that the next test's viewer starts a fresh listener.
        CommandServer.INSTANCE.listenerThread = null;
    }
}
