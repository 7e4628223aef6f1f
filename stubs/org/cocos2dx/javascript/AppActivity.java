/*
 * Stand-in for the game engine's activity, which is outside code. It shows one line saying the
 * game started and whether the login button started it.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class AppActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView line = new TextView(this);
        line.setText("游戏已启动, LOGIN_BUTTON_CLICKED="
                + getIntent().getBooleanExtra("com.game.iesdk.extra.LOGIN_BUTTON_CLICKED", false));
        setContentView(line);
    }
}
