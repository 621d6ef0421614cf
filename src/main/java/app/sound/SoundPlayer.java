package app.sound;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;

import app.parse.TokenCache;

import com.evdaria.mqviewer.R;

public class SoundPlayer {
    public Context context;
    public MediaPlayer[] players;
    
    public int index = 0;
    
    /**
     * TokenCache.language must be set first, since equals is called on it. Only languages other
     * than JP and EN get players[1] and players[2]; otherwise those slots stay null.
     */
    public SoundPlayer(Context context, Handler handler) {
        this.context = context;
        players = new MediaPlayer[3];
        
        if (TokenCache.language.equals("JP")) {
            players[0] = MediaPlayer.create(this.context, R.raw.mute);
        } else if (TokenCache.language.equals("EN")) {
            players[0] = MediaPlayer.create(this.context, R.raw.mute);
        } else {
            players[0] = MediaPlayer.create(this.context, R.raw.mute);
            
            players[1] = MediaPlayer.create(this.context, R.raw.check_confirm);
            players[2] = MediaPlayer.create(this.context, R.raw.check_confirm_admin);
        }
    }
}
