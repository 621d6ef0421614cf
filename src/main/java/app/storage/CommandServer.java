package app.storage;

import android.util.Base64;

import app.events.EventSink;
import app.parse.TokenCache;

import com.evdaria.mqviewer.jni.TfmApi;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedList;

/**
 * Single-client TCP command server. Lines end with CR LF, and a client must pass both the hello
 * and hellob key checks before checkin and checkinb are accepted.
 */
public class CommandServer {
    public static final CommandServer INSTANCE = new CommandServer();
    
    public CheckinListener listener = null;
    public ListenerThread listenerThread;
    
    public CommandServer() {
        listenerThread = null;
    }

    public class ListenerThread extends Thread {
        public ServerSocket serverSocket;
        public volatile boolean running;
        public volatile boolean serving;
        public volatile boolean connected;
        
        public ListenerThread() {
            this.serverSocket = null;
            this.running = true;
            this.serving = true;
        }
        /**
         * Returns the decrypted bytes, or null on any failure. The output buffer is the Base64
         * text length plus 2048 bytes; the plaintext lands there before being trimmed to the
         * length decAesData reports.
         */
        public byte[] decryptBytes(String cmd, String connKey, String encodedData) {
            byte[] result = null;
            try {
                // Both inputs get a trailing comma and are cycled to fill 128 bytes, and byte
                // overflow wraps. For cmd "hello" and key "ab": 'h'+'a' = 104+97 = 201, stored as
                // -55; 'h'-'a' = 7.
                byte[] cmdBytes = (cmd + ",").getBytes("UTF-8");
                byte[] connKeyBytes = (connKey + ",").getBytes("UTF-8");
                byte[] plainBuffer = new byte[encodedData.length() + 2048];
                byte[] pwdBytes = new byte[128];
                byte[] pwd2Bytes = new byte[128];
                int cmdIndex = 0;
                int connKeyIndex = 0;
                int i = 0;
                // key material: byte-wise sum and difference of both cycled inputs
                for (i = 0; i < pwdBytes.length; ++i) {
                    pwdBytes[i] = (byte)(cmdBytes[cmdIndex] + connKeyBytes[connKeyIndex]);
                    pwd2Bytes[i] = (byte)(cmdBytes[cmdIndex] - connKeyBytes[connKeyIndex]);
                    cmdIndex += 1;
                    connKeyIndex += 1;
                    cmdIndex %= cmdBytes.length;
                    connKeyIndex %= connKeyBytes.length;
                }

                byte[] encryptedData = Base64.decode(encodedData, Base64.NO_WRAP);
                i = TfmApi.INSTANCE.decAesData(plainBuffer, pwdBytes, pwd2Bytes, encryptedData, encryptedData.length, 0);

                result = new byte[i];
                System.arraycopy(plainBuffer, 0, result, 0, i);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }
        /**
         * Uses the same key derivation as decryptBytes and decodes the result as UTF-8. Returns an
         * empty string on any failure. The plaintext has to fit the fixed 2048-byte buffer.
         */
        public String decryptString(String cmd, String connKey, String encodedString) {
            String res = "";

            try {
                byte[] buffer1 = (cmd + ",").getBytes("UTF-8");
                byte[] buffer1b = (connKey + ",").getBytes("UTF-8");
                byte[] plainBuffer = new byte[2048];
                byte[] pwdBytes = new byte[128];
                byte[] pwd2Bytes = new byte[128];

                int i = 0;
                int nameIndex = 0;
                int keyIndex = 0;
                int decryptedLength = 0;
                // key material: byte-wise sum and difference of both cycled inputs
                while (i < pwdBytes.length) {
                    pwdBytes[i] = (byte)(buffer1[nameIndex] + buffer1b[keyIndex]);
                    pwd2Bytes[i] = (byte)(buffer1[nameIndex] - buffer1b[keyIndex]);
                    nameIndex += 1;
                    keyIndex += 1;
                    nameIndex %= buffer1.length;
                    keyIndex %= buffer1b.length;
                    i += 1;
                }
                byte[] encryptedData = Base64.decode(encodedString, Base64.NO_WRAP);
                decryptedLength = TfmApi.INSTANCE.decAesData(plainBuffer, pwdBytes, pwd2Bytes, encryptedData, encryptedData.length, 0);
                byte[] plain = new byte[decryptedLength];
                System.arraycopy(plainBuffer, 0, plain, 0, decryptedLength);

                res = new String(plain, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }

            return res;
        }

        @Override
        public void run() {
            byte[] receivedData;
            byte[] tempBuffer;
            String command;

            try {
                // If binding the port fails, the thread ends at once and never retries.
                this.serverSocket = new ServerSocket(9917);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            // receivedData holds one carried-over partial line plus the newest read. tempBuffer
            // limits each read to 1000 bytes.
            receivedData = new byte[1000000];
            tempBuffer = new byte[1000];

            do {
                // While serving is false the thread polls every 50 ms and accepts nobody. running
                // and interruption are checked only between sessions and sleeps, so a blocked
                // accept delays stopping.
                if (this.serving) {
                    Socket clientSocket;
                    String clientKey;
                    String clientKeyB;
                    BufferedInputStream inputStream;
                    BufferedOutputStream outputStream;
                    int headSize, endPoint;
                    long checkinTime, lastCommandTime;
                    int[] parts;
                    String[] fields;
                    byte[] commandBytes;
                    byte[] fieldBytes;
                    LinkedList<String> commands;
                    String[] clientFields;

                    try {
                        this.connected = false;
                        // Clients are served one at a time; the next accept waits until this
                        // session ends.
                        clientSocket = this.serverSocket.accept();
                        this.connected = true;
                        // This is shared static state, so it holds the most recent client's
                        // address.
                        TokenCache.clientAddress = clientSocket.getInetAddress().getHostAddress();

                        inputStream = new BufferedInputStream(clientSocket.getInputStream());
                        outputStream = new BufferedOutputStream(clientSocket.getOutputStream());

                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }

                    fields = new String[16];
                    // Both timers start at accept: one for the key gate below and one for the idle
                    // timeout.
                    lastCommandTime = checkinTime = System.currentTimeMillis();
                    commands = new LinkedList<>();
                    clientKey = "";
                    clientKeyB = "";
                    headSize = 0;
                    endPoint = 0;

                    while (true) {

                        try {
                            // Until both keys match, the session gets 1500 ms from accept. After
                            // that an uncertified client is dropped.
                            if ((clientKey.equals(TokenCache.helloKey) && clientKeyB.equals(TokenCache.helloKeyB)) || 1500L >= System.currentTimeMillis() - checkinTime) {
                                if (!clientSocket.isClosed()) {
                                    // Ten seconds without a handled command ends the session.
                                    if (10000L >= System.currentTimeMillis() - lastCommandTime) {
                                        int available = inputStream.available();
                                        if (available > 0) {
                                            // The session is dropped rather than overflow
                                            // receivedData. The test uses the bytes available,
                                            // though one read takes at most 1000.
                                            if (1000000 < available + headSize) {
                                                break;
                                            }

                                            int bytesRead = inputStream.read(tempBuffer);
                                            System.arraycopy(tempBuffer, 0, receivedData, headSize, bytesRead);
                                            endPoint = headSize + bytesRead;
                                            // headSize stops being the length of the carried-over
                                            // prefix and now marks where the next unfinished line
                                            // starts.
                                            headSize = 0;

                                            // split complete lines terminated by CR LF
                                            for (int i = 0; i < endPoint - 1; ++i) {
                                                if (13 == receivedData[i]) {

                                                    if (10 == receivedData[i + 1]) {
                                                        commandBytes = new byte[i - headSize];
                                                        System.arraycopy(receivedData, headSize, commandBytes, 0, commandBytes.length);

                                                        command = new String(commandBytes, "UTF-8");
                                                        commands.add(command);
                                                        // Example: "test\r\nab" gives endPoint 8 with CR at
                                                        // 4. The command is "test", headSize becomes 6, and
                                                        // the loop resumes at 6 after ++i.
                                                        i += 2;
                                                        headSize = i;
                                                        i -= 1;
                                                    }
                                                }
                                            }

                                            // The unterminated tail moves to the front and keeps
                                            // its length, so the next read appends after it.
                                            if (headSize < endPoint) {
                                                fieldBytes = new byte[endPoint - headSize];
                                                System.arraycopy(receivedData, headSize, fieldBytes, 0, fieldBytes.length);
                                                System.arraycopy(fieldBytes, 0, receivedData, 0, fieldBytes.length);

                                                headSize = fieldBytes.length;

                                            } else {
                                                headSize = 0;
                                            }
                                        } else {
                                            Thread.sleep(100L);
                                        }

                                        try {
                                            if (commands.size() > 0) {
                                                // One queued command is handled per pass, oldest
                                                // first; the rest wait for later passes.
                                                command = commands.pop();

                                                // A blank line ends the session. So do test and
                                                // close, after replying ok.
                                                if (command != null && !command.equals("")) {
                                                    if (command.equals("test")) {
                                                        outputStream.write("ok\r\n".getBytes());
                                                        outputStream.flush();
                                                        break;

                                                    } else if (command.equals("close")) {
                                                        outputStream.write("ok\r\n".getBytes());
                                                        outputStream.flush();
                                                        break;

                                                    } else {
                                                        // Expects "name,key,payload", where the payload runs
                                                        // to the end of the line and may contain commas.
                                                        // With fewer than two commas, substring throws and
                                                        // the session ends. "checkin,K,P" gives subCmd
                                                        // "checkin", subCmd1 "K", subCmd2 "P".
                                                        parts = new int[2];
                                                        parts[0] = command.indexOf(",") + 1;
                                                        parts[1] = command.indexOf(",", parts[0]) + 1;
                                                        String subCmd = command.substring(0, command.indexOf(","));
                                                        String subCmd1 = command.substring(parts[0], command.indexOf(",", parts[0]));
                                                        String subCmd2 = command.substring(parts[1]);
                                                        if (subCmd != null) {
                                                            if (subCmd.equals("hello")) {

                                                                // The decryption key comes from the subcommand name
                                                                // plus the second field. A mismatch closes the
                                                                // session without any reply.
                                                                clientKey = decryptString(subCmd, subCmd1, subCmd2);
                                                                if (!clientKey.equals(TokenCache.helloKey)) break;
                                                                outputStream.write("ok\r\n".getBytes());
                                                                outputStream.flush();

                                                            } else if (subCmd.equals("hellob")) {

                                                                // An empty payload answers failed but keeps the
                                                                // session open. A wrong key closes it without a
                                                                // reply.
                                                                if (subCmd2 != null && !subCmd2.equals("")) {

                                                                    clientKeyB = decryptString(subCmd, subCmd1, subCmd2);
                                                                    if (!clientKeyB.equals(TokenCache.helloKeyB)) break;
                                                                    outputStream.write("ok\r\n".getBytes());

                                                                } else {
                                                                    outputStream.write("failed\r\n".getBytes());
                                                                }
                                                                outputStream.flush();

                                                            } else if (subCmd.equals("checkin")) {

                                                                // checkin needs both keys; otherwise the client gets
                                                                // not certified and the session ends.
                                                                if (!clientKey.equals(TokenCache.helloKey) || !clientKeyB.equals(TokenCache.helloKeyB)) {
                                                                    outputStream.write("not certified\r\n".getBytes());
                                                                    outputStream.flush();
                                                                    break;
                                                                }
                                                                String dataStr = decryptString(subCmd, subCmd1, subCmd2);
                                                                // Cleared each time, so values from an earlier
                                                                // checkin never carry into this one. At most 16
                                                                // values are kept and any extras are dropped. Before
                                                                // the first checkin every entry is null.
                                                                for (int i = 0; i < 16; ++i) {
                                                                    fields[i] = "";
                                                                }

                                                                clientFields = dataStr.split(",");
                                                                if (clientFields != null) {
                                                                    for (int i = 0; i < clientFields.length && i < fields.length; ++i) {
                                                                        fields[i] = clientFields[i];
                                                                    }
                                                                    outputStream.write("ok\r\n".getBytes());
                                                                } else {
                                                                    outputStream.write("failed\r\n".getBytes());
                                                                }
                                                                outputStream.flush();

                                                            } else if (subCmd.equals("checkinb")) {

                                                                if (!clientKey.equals(TokenCache.helloKey) || !clientKeyB.equals(TokenCache.helloKeyB)) {
                                                                    outputStream.write("not certified\r\n".getBytes());
                                                                    outputStream.flush();
                                                                    break;
                                                                }
                                                                // Layout used below: bytes 0-19 hold a
                                                                // zero-terminated label, byte 20 goes into the file
                                                                // name, and the file content starts at byte 30. A
                                                                // null buffer, or a short one with no zero in the
                                                                // label, throws and ends the session.
                                                                byte[] buffer = decryptBytes(subCmd, subCmd1, subCmd2);

                                                                boolean valid = false;
                                                                int size = 0;
                                                                for (int i = 0; i < 20 && buffer[i] != 0; i++) {
                                                                    size++;
                                                                }
                                                                byte[] labelBytes = new byte[size];
                                                                System.arraycopy(buffer, 0, labelBytes, 0, labelBytes.length);
                                                                // The label must equal the second field of the
                                                                // preceding checkin. Without one, fields[1] is null
                                                                // and this always fails.
                                                                if (new String(labelBytes, "UTF-8").equals(fields[1])) {
                                                                    valid = true;
                                                                }
                                                                // A mismatch answers failed and keeps the session.
                                                                // The idle timer is refreshed here because continue
                                                                // skips the refresh below.
                                                                if (!valid) {
                                                                    outputStream.write("failed\r\n".getBytes());
                                                                    outputStream.flush();
                                                                    lastCommandTime = System.currentTimeMillis();
                                                                    continue;
                                                                }

                                                                // The name joins with '+' the following: fields[1],
                                                                // fields[3], fields[5] without dots, byte 20 as
                                                                // signed decimal, and the client key. This is the
                                                                // separator TokenCache.getToken splits on. Fields
                                                                // "A", "B", "1.2", byte 7 and key K give
                                                                // "A+B+12+7+K".
                                                                StringBuilder cb = new StringBuilder();
                                                                cb.append(fields[1]).append("+");
                                                                cb.append(fields[3]).append("+");
                                                                cb.append(fields[5].replace(".", "")).append("+");
                                                                cb.append(String.valueOf(buffer[20])).append("+");
                                                                cb.append(clientKey);

                                                                // the name comes from the client and must stay inside the check-in directory
                                                                if (cb.toString().contains("/")) {
                                                                    outputStream.write("failed\r\n".getBytes());
                                                                    outputStream.flush();
                                                                    lastCommandTime = System.currentTimeMillis();
                                                                    continue;
                                                                }

                                                                String checkInPath = TokenCache.checkinDir + "/" + cb.toString() + ".simg";

                                                                File file = new File(checkInPath);

                                                                try {
                                                                    // An existing file of the same name is overwritten.
                                                                    FileOutputStream fos = new FileOutputStream(file);

                                                                    int offset = 30;
                                                                    try {
                                                                        fos.write(buffer, offset, buffer.length - offset);

                                                                        fos.flush();
                                                                    } finally {
                                                                        fos.close();
                                                                    }
                                                                    // The listener is told only after the file is
                                                                    // closed, and only when notifyCheckin is 1. The
                                                                    // event carries the bare name, without directory or
                                                                    // extension.
                                                                    if (1 == TokenCache.notifyCheckin) {
                                                                        if (CommandServer.this.listener != null) {
                                                                            CommandServer.this.listener.onEvent("on_checkin",
                                                                                    cb.toString(),
                                                                                    0,
                                                                                    null);
                                                                        }
                                                                    }

                                                                    outputStream.write("ok\r\n".getBytes());
                                                                    outputStream.flush();
                                                                } catch (Exception e) {
                                                                    // Any error while writing answers failed and keeps
                                                                    // the session open.
                                                                    e.printStackTrace();
                                                                    outputStream.write("failed\r\n".getBytes());
                                                                    outputStream.flush();
                                                                }

                                                            } else if (subCmd.equals("waiting")) {
                                                                // The decrypted payload is discarded; waiting only
                                                                // keeps the session alive.
                                                                decryptString(subCmd, subCmd1, subCmd2);
                                                                outputStream.write("ok\r\n".getBytes());
                                                                outputStream.flush();

                                                            }

                                                            // Every parsed subcommand refreshes the idle timer,
                                                            // including unknown ones, which get no reply.
                                                            lastCommandTime = System.currentTimeMillis();
                                                        }
                                                    }
                                                } else {
                                                    break;
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            break;
                                        }
                                    } else {
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            } else {
                                break;
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                    }

                    try {
                        // Flushing before close sends any reply still buffered.
                        inputStream.close();
                        outputStream.flush();
                        outputStream.close();
                        clientSocket.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }

                } else {
                    try {
                        Thread.sleep(50L);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }

            } while (this.running && !this.isInterrupted());
        }
    }

    /**
     * Receives the on_checkin event with the stored file's bare name.
     */
    public interface CheckinListener extends EventSink {}
}
