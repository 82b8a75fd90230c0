package com.unity3d.player;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.PriroVik.Selvalio.R;

/**
 * Stand-in for the Unity engine's player view: a frame holding the game's render surface, with a
 * GL thread of its own that runs queued events in order.
 */
public class UnityPlayer extends FrameLayout {
    private final HandlerThread glThread = new HandlerThread("UnityGL");
    private final Handler glHandler;

    public UnityPlayer(Context context) {
        super(context);
        // Unlike Unity's player, this one loads no engine, so nothing is ever drawn on this
        // surface.
        final SurfaceView surface = new SurfaceView(context);
        surface.setId(R.id.unitySurfaceView);
        surface.setContentDescription(context.getString(R.string.game_view_content_description));
        addView(surface, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setFocusable(true);
        glThread.start();
        glHandler = new Handler(glThread.getLooper());
    }

    void queueGLThreadEvent(Runnable event) {
        glHandler.post(event);
    }

    void destroy() {
        glThread.quitSafely();
    }
}
