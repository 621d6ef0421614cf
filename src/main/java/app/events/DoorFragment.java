/*
 * Entry screen where the user types a device name and password and sees this device's IPv4
 * address. onViewCreated stores the inflated view and then initViews binds the widgets. A button
 * click copies both inputs into the static TokenCache fields helloKey and helloKeyB. It then
 * reports through listener, which must be a MainActivity.DoorCallbackAdapter: either a move to the
 * QR viewer or a message asking for both values.
 */
package app.events;

import androidx.fragment.app.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.parse.TokenCache;

import com.evdaria.mqviewer.MainActivity;
import com.evdaria.mqviewer.R;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class DoorFragment extends Fragment {

    public EditText deviceNameInput = null;
    public EditText devicePasswordInput = null;
    public View rootView;
    public DoorListener listener = null;
    public Button qrButton = null;
    public TextView deviceIpView;

    public interface DoorListener {
    }

    /**
     * Must run after rootView is set, since every lookup goes through it; onViewCreated keeps that
     * order.
     */
    public final void initViews() {
        ((TextView) this.rootView.findViewById(R.id.tvAppVersion)).setText("Version : 1.1.0");
        this.qrButton = (Button) this.rootView.findViewById(R.id.btnfDoorRealQr);
        this.deviceNameInput = (EditText) this.rootView.findViewById(R.id.etextfDoorDevname);
        this.devicePasswordInput = (EditText) this.rootView.findViewById(R.id.etextfDoorDevPw);
        this.deviceIpView = (TextView) this.rootView.findViewById(R.id.tvfDoorDevIp);
        // getIpAddress returns an empty string when it finds no address, so the label then ends
        // right after the colon.
        this.deviceIpView.setText("내기기 IP정보 :" + this.getIpAddress());
        this.qrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The inputs are written to TokenCache before they are checked, so even an empty
                // name or password replaces what was stored there.
                TokenCache.helloKey = deviceNameInput.getText().toString();
                TokenCache.helloKeyB = devicePasswordInput.getText().toString();
                // "goQrviewer" is sent only when both fields are non-empty. If either is empty,
                // the same "msgcenter" message with code 1 is sent instead. With no listener,
                // nothing happens beyond storing the values.
                if (TokenCache.helloKey != null && !TokenCache.helloKey.equals("")) {
                    if (TokenCache.helloKeyB != null && !TokenCache.helloKeyB.equals("")) {
                        if (listener != null) {
                            ((MainActivity.DoorCallbackAdapter) listener).onFragmentEvent("goQrviewer", null, 0, null);
                        }
                        return;
                    } else if (listener != null) {
                        ((MainActivity.DoorCallbackAdapter) listener).onFragmentEvent("msgcenter", "기기 이름과 비밀번호를 입력하십시오.", 1, null);
                    }
                } else if (listener != null) {
                    ((MainActivity.DoorCallbackAdapter) listener).onFragmentEvent("msgcenter", "기기 이름과 비밀번호를 입력하십시오.", 1, null);
                }
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_door, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        this.rootView = view;
        initViews();
    }

    /**
     * Walks every network interface and each of its addresses in enumeration order and returns on
     * the first match. No interfaces, no match, or any exception during the walk all give an empty
     * string.
     */
    private String getIpAddress() {
        String ip = "";

        try {
            Enumeration enumNetworkInterfaces = NetworkInterface.getNetworkInterfaces();
            while(true) {
                if (!enumNetworkInterfaces.hasMoreElements()) {
                    break;

                }
                NetworkInterface networkInterface = (NetworkInterface) enumNetworkInterfaces.nextElement();
                Enumeration enumInetAddress = networkInterface.getInetAddresses();
                while(enumInetAddress.hasMoreElements()) {
                    InetAddress inetAddress = ((InetAddress)enumInetAddress.nextElement());
                    if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
                        // the first non-loopback IPv4 address wins
                        ip = inetAddress.getHostAddress();
                        return ip;
                    }
                }
            }
        } catch (Exception e) {
            ip = "";
        }
        return ip;
    }

}
