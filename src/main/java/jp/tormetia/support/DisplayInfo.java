/*
 * Looks up the default display once through the window service and reports its width and height in
 * pixels; RenewButton uses it to scale its layout to the screen.
 */
package jp.tormetia.support;

import android.app.Activity;
import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

public class DisplayInfo extends Activity {

    private Context context;
    private WindowManager wm;
    private Display display;


    public DisplayInfo(Context context) {
        this.context= context;
        wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        display = wm.getDefaultDisplay();

    }
    
    public int getWidth(){
        return display.getWidth();
     }
    
    public int getHeight(){
        return display.getHeight();
    }
    
}
