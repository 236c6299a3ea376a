/*
 * A SurfaceView that loads the native cgenius-jni library, starts its CgThread at construction,
 * and passes input and surface lifecycle events to that thread. Touches become pen codes 0 (up), 1
 * (down) or 2 (move) for native code, and the native result goes back to the thread. Surface
 * changes and focus changes switch flag bits on the thread: bit 1 tracks the surface and bit 8
 * tracks missing focus. Destruction waits a short time for rendering to stop.
 */
package com.telnetec.android.board;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class CgView extends SurfaceView implements SurfaceHolder.Callback {
	private CgThread renderThread;
	Context context;
	static { System.loadLibrary("cgenius-jni"); }
    /**
     * The render thread starts here, before the surface callbacks run, and it gets its size only
     * when surfaceChanged is called.
     */
    public CgView(Context context, AttributeSet attrs) {
        super(context, attrs);

        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        renderThread = new CgThread(this, holder, context);

        setFocusableInTouchMode(true);
                
        renderThread.start();
    }

    public final CgThread getRenderThread()	{ return renderThread; }

    /**
     * These methods are implemented in the cgenius-jni library that the static initializer loads.
     */
    public native int 		ifaceInitialize(int lang_id, byte resources[], int width, int height);
    public native int		ifaceCommand(int command_id);
    public native int		ifaceCommandData(int command_id, int sgn_int_data);
    public native byte[]	ifaceCommandGetStringData(int command_id, int sgn_int_data);
    public native int		ifaceCommandString(int command_id, byte[] data);
    public native int		ifaceCommandFileNameString(int command_id, String s);
    public native int[]		ifaceLayoutTheDisplay(int shape_id, int disp_w, int disp_h, int min_y, int max_w, int max_h, int max_y);
    public native int[]		ifaceGetDisplayInfo(int shape_id, int parm);
    public native int 		ifacePenHandleUpDownMove(int UpDownMove, int x, int y);

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	return renderThread.handleKey(keyCode);    	
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	int penAction;
    	int res;
    	// Other actions, such as cancel, are consumed and never reach native code.
    	switch(event.getAction()) {
    	case MotionEvent.ACTION_UP : 
    		penAction= 0;
    		break;
    	case MotionEvent.ACTION_DOWN: 
    		penAction= 1;
    		break;
    	case MotionEvent.ACTION_MOVE : 
    		penAction= 2;
    		break;
    	default:
    		return true;	
    	}
    	res= ifacePenHandleUpDownMove(penAction, (int)event.getX(), (int)event.getY());
    	renderThread.handleMessage(res);
    	
    	// Press length is event time minus down time in ms, and it matters only when the native
    	// result is 16. A 1000 ms press is over 950, so command 19 is queued. A 300 ms press runs
    	// whatever command is already pending.
    	if(res == 16) {
			// a long press issues command 19 instead
			if (event.getEventTime() - event.getDownTime() > 950) {
				renderThread.setPendingCommand(19);
			} else {
				renderThread.processPendingCommand();
			}
		}

    	return true;
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	// Flag 8 is set while the window lacks focus and cleared when focus returns.
    	renderThread.setFlag(!hasFocus, 8);
    }

    /* Callback invoked when the Surface has been created and is ready to be used. */
    
    public void surfaceCreated(SurfaceHolder holder) {
    }

    /* Callback invoked when the Surface has been changed */
    
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
    	// The new size is stored before flag 1 is cleared, and surfaceDestroyed sets that flag
    	// again.
    	renderThread.setSize(width, height);
    	renderThread.setFlag(false, 1);
    }        

    /* Callback invoked when the Surface has been destroyed and must
     * no longer be touched. 
     */
    
    public void surfaceDestroyed(SurfaceHolder holder) {
    	// At most 15 polls of 2 ms each, about 30 ms. The method returns even if rendering is
    	// still true at the end, and an interrupted sleep still counts as a poll.
    	int delay = 15;
    	renderThread.setFlag(true, 1);
 
    	// wait briefly for the render thread to stop drawing
    	while(renderThread.rendering && delay != 0) {
    		try {
    			Thread.sleep(2);
    		} catch (InterruptedException e) {}
    		delay--;
    	}
    }
}
