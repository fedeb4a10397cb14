/*
 * Builds a one-button overlay: a vertical layout holding a horizontal row with a reload icon. The
 * icon's padding and size are scaled from a 320-unit reference width to the real display width
 * reported by DisplayInfo. Tapping the icon reloads the WebView passed to the constructor.
 */
package jp.tormetia.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jp.tormetia.R;

import android.webkit.WebView;

public class RenewButton  extends LinearLayout implements View.OnClickListener{
	
	private final int ICON_COUNT = 1;
	/**
	 * Icon ids are 10 plus their index, so case 10 in onClick is this first entry. ICON_COUNT must
	 * not exceed the length of this array.
	 */
	private final int icon[] ={
			R.drawable.header_reload,
	};
	private final boolean ICON_RIGHT = false;
	/**
	 * These sizes are in reference units, where 320 units span the full screen width.
	 */
	private final int PADDING_X = 7;
	private final int PADDING_Y = 5;
	private final int ICON_WIDTH_BASE = 44;
	private final double FIX_HEIGHT_ASPECT = 1.0;
	private Context context;


	private DisplayInfo disp;

	private LinearLayout linearLayout;
	private ImageView btn;



	private WebView webview;


	public RenewButton(Context context,WebView webView) {
		super(context);
		this.context= context;
		this.webview = webView;

		disp = new DisplayInfo(context);


		setRenewButton();
	}

	protected void setRenewButton() {
		this.setOrientation(VERTICAL);
		this.setGravity(Gravity.TOP);
		linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(HORIZONTAL);

		final int paddingSizeX = getPaddingSize(PADDING_X,ICON_RIGHT);
		// Vertical padding is also scaled by screen width, not height. On a 1080-pixel-wide
		// display, 5 units become 1080*5/320 = 16 pixels after integer division.
		final int paddingSizeY = getPaddingSizeY(PADDING_Y);
		linearLayout.setPadding(paddingSizeX, paddingSizeY, 0 ,0);

		for(int i=0;i<ICON_COUNT;i++){
	    		 btn = new ImageView(context);
	    		 btn.setImageResource(icon[i]);
	        	 btn.setScaleType(ImageView.ScaleType.FIT_XY);
	        	 btn.setId(10+i);
	        	 btn.setOnClickListener(this);

	        	 linearLayout.addView(btn,new LayoutParams(getIconWidth(), getIconHeight()));
		}
	    addView(linearLayout);
	}

	private int getPaddingSizeY(int value) {
		return getPaddingSize(value, false);
	}

	private int getPaddingSize(int value,boolean is_right){
		if(is_right){
			// Right-aligned case: places the icon's right edge value units in from the screen's
			// right edge.
			return disp.getWidth()*(getDisplayWidth() - value)/getDisplayWidth() - getIconWidth();
		}else{
			return disp.getWidth()*value/getDisplayWidth();
		}
	}

	private int getDisplayWidth(){

		return 320;
	}

	public int getIconHeight(){
		// The bitmap is decoded on every call only to read its pixel size for the aspect ratio.
		final Bitmap image = BitmapFactory.decodeResource(context.getResources(), icon[0]);
			int w = image.getWidth();
			int h = image.getHeight();

			// Keeps the image's proportions. An 88x88 image at a width of 148 gives 148*88/88 =
			// 148.
			return (int)(getIconWidth() * h * FIX_HEIGHT_ASPECT)/w ;
	}

	public int getIconWidth(){
		// On a 1080-pixel display this gives 1080*44/320 = 148 pixels.
		return disp.getWidth()*ICON_WIDTH_BASE/getDisplayWidth();
	}

	/**
	 * The reload button is always attached over the game.
	 */
	public boolean isActive() {
		return true;
	}

	public View getRenewButton() {
		// This is the last icon created in the loop, which is the only one while ICON_COUNT is 1.
		return btn;
	}

	public void onClick(View v) {
		 int id = v.getId();
		 switch(id){
		 case 10://更新
			webview.reload();

				break;
			}
		}
}
