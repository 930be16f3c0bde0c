/*
 * Shows a camera video stream in a TextureView and places it with one scale-then-translate Matrix,
 * refitting whenever the surface size changes. The frame size comes from setBmpSize and the view
 * size from the surface callbacks; computeScale combines them with the static AppState.dewrapMode
 * and AppLog.portrait values to choose a fitted or fisheye layout. A touch listener then edits
 * that same matrix: one finger pans when zoomed, a pinch zooms, a double tap toggles zoom, and a
 * long enough swipe sends a pan/tilt command. Every transform is posted to the UI thread through
 * setMatrix.
 */
package com.garmetra.edilife.ipcam.page;

import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmetra.sdk.LifeManager;

import app.device.model.JsonUtils;
import app.model.AppLog;
import app.model.AppState;
import app.model2.DeviceMoveEvent;

@SuppressWarnings("deprecation")
public class live_OwnTextureView extends TextureView implements TextureView.SurfaceTextureListener
{
	private String logTag="OwnTextureView";
	private Boolean debug=false;
	
	private int bmpWidth=0, bmpHeight=0;
	private LifeManager mLifeManager;
	private AppState mIPCam;
	
	public live_OwnTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// When no camera state is available the constructor stops here, so init never runs: no
		// surface listener, no touch listener, and mLifeManager stays null.
		this.mIPCam = MainFrame.get_mIPCam();
		if(mIPCam==null) return;
		
		mLifeManager= AppState.lifeManager;
		init();
	}

	/**
	 * Registers this view as its own SurfaceTextureListener so surface size events drive
	 * computeScale. It also attaches the gesture listener and keeps the screen on while the view
	 * is shown.
	 */
	private void init() {
		Log.e(logTag, "init");

		setFocusable(true);
		setFocusableInTouchMode(true);
		this.setKeepScreenOn(true);
		this.setSurfaceTextureListener(this);

		setOnTouchListener(onTouchListener);
	}

//====================================
// Overwrite functions
//====================================
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		Log.e(logTag, "onSurfaceTextureAvailable, w="+width+",h="+height);
		// The first surface size is known only here, so the fitted transform is computed for the
		// first time at this point.
		this.viewWidth = width;
		this.viewHeight = height;
		computeScale();
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		Log.e(logTag, "onSurfaceTextureDestroyed");
		// Returning false tells TextureView not to release the SurfaceTexture itself when the
		// surface is destroyed.
		return false;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		Log.e(logTag, "onSurfaceTextureSizeChanged, w="+width+",h="+height);
		// Clears the shared AppLog.resizing flag before the new size is stored and the transform
		// is recomputed.
		AppLog.resizing=false;

		this.viewWidth = width;
		this.viewHeight = height;
		computeScale();
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		Log.e(logTag, "onLayout");

		// Layout only records the new size; the matrix is rebuilt only by the surface callbacks or
		// an outside call to computeScale.
		if(this.viewWidth==getWidth() && this.viewHeight==getHeight())
			return;
		this.viewWidth = getWidth();
		this.viewHeight= getHeight();
	}

//====================================
// Public functions
//====================================
	public void setBmpSize(int width, int height) {
		// Stores the decoded frame size but does not refit, so the frame size must be set before
		// the surface becomes available or computeScale must be called afterwards. Both sizes must
		// be nonzero, since computeScale divides by them in float arithmetic and would otherwise
		// produce Infinity or NaN ratios.
		if(this.bmpWidth!=width || this.bmpHeight!=height) {
			this.bmpWidth = width;
			this.bmpHeight= height;
		}
	}

	public int getBmpHieght() {
	    return bmpHeight;
	}

	public int getBmpWidth() {
	    return bmpWidth;
	}
	
	
//====================================
// Private functions
//====================================
	private int viewHeight=0, viewWidth=0;
	/**
	 * The ratios are view size divided by frame size on each axis. fishRatio is used only in
	 * dewrap mode 4.
	 */
	private float widthRatio=0, heightRatio=0, fishRatio=0;
	private float scaleX=0, scaleY=0;
	private float translateX=0, translateY=0;
	private float scaledWidth=0, scaledHeight=0;
	/**
	 * portraitMin is the horizontal scale below which portrait zoom-out snaps back to fit.
	 * portraitScale is the horizontal scale that a portrait double tap zooms to.
	 */
	private float portraitMin=1, portraitScale=1.5f;
	private float fitScale = 0;
	/**
	 * Upper bound on either matrix scale during a pinch; computeScale overwrites it for each
	 * layout.
	 */
	private float maxScale=3;
	private float zoomBase = 1f;

	/**
	 * The one matrix shared by computeScale, panning, zooming and limitBoundary. setMatrix posts
	 * this same instance, so whatever values it holds when the posted runnable runs are the ones
	 * applied.
	 */
	private Matrix matrix = new Matrix();
	private void setMatrix(final Matrix matrix) {
		// post defers setTransform to the UI thread, and any exception thrown there is swallowed.
		// TextureView stretches the content to the view size, so the scales below are relative to
		// the view, not to the frame.
		post(new Runnable() {
			@Override
			public void run() {
				try {
					synchronized (this) {
						setTransform(matrix);
						invalidate();
					}
				}
				catch (Exception e){
				}
			}
		});
	}

	/**
	 * Scale is applied about the origin and then translated, so a content point x lands at sx*x+tx
	 * on screen.
	 */
	private void applyTransform(float sx, float sy, float tx, float ty) {
		matrix.reset();
		matrix.postScale(sx, sy);
		matrix.postTranslate(tx, ty);
		setMatrix(matrix);
	}
	
	public void computeScale(){
		// Example: a 2000x1000 view and a 1280x720 frame give widthRatio 1.5625 and heightRatio
		// 1.3889.
		this.widthRatio = (float)this.viewWidth/this.bmpWidth;
		this.heightRatio= (float)this.viewHeight/this.bmpHeight;

		// In fisheye mode the content is stretched to twice the view height (in landscape) and
		// centred, so it is cropped on both axes. Example: a 1920x1080 view and a 1024x1024 frame
		// give zoomBase 2.109, content 2160x2160, scaleX 1.125, scaleY 2, translateX -120 and
		// translateY -540.
		if(AppState.dewrapMode==4){
			if(AppLog.portrait) {
				this.fishRatio = (float)this.viewWidth/this.bmpHeight;
				this.zoomBase = 2*fishRatio;
				this.maxScale = 2*2*fishRatio;
				this.scaleX = this.zoomBase * this.bmpWidth / this.viewWidth;
				this.scaleY = 2f * this.viewWidth / this.viewHeight;
				this.translateX = -(this.zoomBase * this.bmpWidth - this.viewWidth)/2;
				this.translateY = -(2f * this.viewWidth - this.viewHeight)/2;
			} else {
				this.fishRatio = (float)this.viewHeight/this.bmpHeight;
				this.zoomBase = 2*fishRatio;
				this.maxScale = 2*2*fishRatio;
				this.scaleX = this.zoomBase * this.bmpWidth / this.viewWidth;
				this.scaleY = 2f * this.viewHeight / this.viewHeight;
				this.translateX = -(this.zoomBase * this.bmpWidth - this.viewWidth)/2;
				this.translateY = -(2f * this.viewHeight - this.viewHeight)/2;
			}
			applyTransform(this.scaleX, this.scaleY, this.translateX, this.translateY);
		} else {
			if(AppLog.portrait){
				//vertical
				this.portraitMin = 1.0f;
				// Example: a 1080x1920 view and a 1280x720 frame give heightRatio 2.667 and
				// portraitScale 3.16, so a double tap fills the view height.
				this.portraitScale=this.bmpWidth*this.heightRatio/this.viewWidth;
				this.maxScale = this.portraitMin * 4 ;
	
				this.scaleX = 1;
				// Portrait keeps the full width and shrinks the height to the frame's aspect
				// ratio. With the numbers above, scaleY is 607.5/1920, or 0.316, and translateY
				// becomes 656.
				this.scaleY = this.bmpHeight*this.widthRatio/this.viewHeight;
			}
			else {
				//horizontal
				if(this.widthRatio > this.heightRatio) {
					// The view is relatively wider than the frame, so the width shrinks to
					// pillarbox the image. Example: 1280*1.3889/2000 gives fitScale 0.889, a
					// scaled width of 1777.8 and translateX 111.1.
					this.fitScale = this.bmpWidth * this.heightRatio / this.viewWidth;
					this.scaleX = this.fitScale;
					this.scaleY = 1;
				}
				else if(this.widthRatio < this.heightRatio) {
					this.fitScale = this.bmpHeight * this.widthRatio / this.viewHeight;
					this.scaleX = 1;
					this.scaleY = this.fitScale;
				}
				else {
					this.fitScale = 1;
					this.scaleX = this.scaleY = 1;
				}
				this.maxScale=2;
			}

			this.scaledWidth = this.viewWidth * this.scaleX;
			this.scaledHeight = this.viewHeight * this.scaleY;
			// Centres the fitted content; limitBoundary and zoom reuse scaledWidth and
			// scaledHeight later when they reset to this fit.
			this.translateX = (this.viewWidth - this.scaledWidth)/2;
			this.translateY = (this.viewHeight- this.scaledHeight)/2;
			applyTransform(this.scaleX, this.scaleY, this.translateX, this.translateY);
		}

		if(debug){
			Log.e(logTag, "scaleSize, fishEyeMode="+AppState.dewrapMode+",isPortrait="+AppLog.portrait+"\n"
					+"scaleX="+this.scaleX +",scaleY="+this.scaleY +"\n"
					+"tran_x="+this.translateX+",tran_y="+this.translateY);
		}
	}


//====================================
// OnTouchListener
//====================================
	View.OnTouchListener onTouchListener =
		new View.OnTouchListener(){
			// dragDistance is the Manhattan distance in pixels from the last down point.
			private float dragDistance=0f, prev_dragDistance=0f;
			private boolean isDrag=false, isZoom=false, isSingleClick=false;
			private float down_x=0, down_y=0, up_x=0, up_y=0;
			private float up_1_x=0, up_1_y=0;
			private float up_2_x=0, up_2_y=0;
			private int TEvent_none=0;
			private int TEvent_1_finger=1;
			// The states are separate hex digits (1, 0x10, 0x100, 0x1000) that are added together
			// during a gesture. The branches below test exact sums: 0x1001 is a finger lifted
			// without panning, 1 is one finger moving, and 0x11 is a pinch. A pinch that ends with
			// a pointer up plus the final up reaches 0x1111, which matches no branch.
			private int TEvent_move=TEvent_1_finger*0x0010;
			private int TEvent_pointUp=TEvent_move*0x0010;
			private int TEvent_drag=TEvent_pointUp*0x0010;
			private float two_finger_distance=0f;
			private int TouchEvent_state=0;

			// Created during view construction, so it posts to the looper of the constructing
			// thread; it times the 500 ms window that separates single taps from double taps.
			private final Handler tapHandler = new Handler();
			Runnable go_action = new Runnable() {
				@Override
				public void run() {
					isSingleClick = false;
					onSingleClick();
				}
			};

			// No action is bound to a single tap
			private void onSingleClick() {
			}
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (debug) { Log.e(logTag, "ImageView on touch"); }

				// The first three cases only update the state sum and positions. The branches
				// after the switch decide which gesture the event completes.
				switch (event.getAction()&MotionEvent.ACTION_MASK){
			        case MotionEvent.ACTION_DOWN:
			        	TouchEvent_state=TEvent_1_finger;
			        	isDrag=false;
			        	down_x=event.getX();
			        	down_y=event.getY();
			        	break;
			        case MotionEvent.ACTION_POINTER_DOWN:
			        	TouchEvent_state+=TEvent_move;
			        	two_finger_distance=spacing(event);
			        	break;
			        case MotionEvent.ACTION_POINTER_UP:
			            TouchEvent_state+=TEvent_pointUp;
			            break;
			        case MotionEvent.ACTION_UP:
			            // not dragged: mark the touch as released
			            if(!isDrag) TouchEvent_state+=TEvent_drag;
			            up_x=event.getX();
			            up_y=event.getY();
			    		dragDistance = Math.abs(down_x-up_x) + Math.abs(down_y-up_y);
			    		if(dragDistance<50) isZoom=false;
			        	break;
			        case MotionEvent.ACTION_MOVE:
				    	dragDistance = Math.abs(down_x-event.getX()) + Math.abs(down_y-event.getY());
			    		if(prev_dragDistance!=dragDistance)
			    			prev_dragDistance=dragDistance;
			            //the finger shift > 50
			    		if(dragDistance>50) isZoom=true;
			    		else if(prev_dragDistance!=dragDistance) {
			    			isZoom=false;
				    		prev_dragDistance=0;
			    		}
			        	break;
				}

			    // A release with little movement counts as a tap. The first tap arms go_action and
			    // returns false; a second tap before the 500 ms delay ends cancels it and becomes
			    // a candidate double tap.
			    if(///////////////////// OnClick and OnDoubleTap ///////////////////////
			    		isZoom==false &&
			    		  (TouchEvent_state==TEvent_1_finger+TEvent_drag)
			    					) {
			    	//================================================================
					if(debug) Log.e(logTag, "one Click");

			    	tapHandler.removeCallbacks(go_action);
					if (isSingleClick==true) {
				        isSingleClick = false;
			            up_2_x = event.getX();
			            up_2_y = event.getY();
						if(debug) Log.e(logTag, "up_2_x = " + up_2_x + ",up_2_y = " + up_2_y);

			            // A double tap is accepted only if both taps landed within 50 px of each
			            // other on each axis.
			            if ( 50 > Math.abs(up_1_x - up_2_x) &&
			            	 50 > Math.abs(up_1_y - up_2_y))
			            	handleDoubleTap(event);
				        return true;
				        
					} else {
						up_1_x = event.getX();
			            up_1_y = event.getY();
			            tapHandler.postDelayed(go_action, 500);
				        isSingleClick = true;
				        return false;
			       }
				}
				else if(///////////////////// Drag and Move ///////////////////////
						isZoom==true && 
						prev_dragDistance==dragDistance && 
						TouchEvent_state==TEvent_1_finger) {
					//================================================================
					if(debug) Log.e(logTag, "is Drag");

					//If image size <= screen size, skip.
					float[] values = new float[10];
					if(matrix==null) return true;
					matrix.getValues(values);

					// Panning is refused while the image is still at or below its fitted size on
					// the axis that letterboxing or pillarboxing leaves free, so fitted content
					// cannot be pushed off centre.
					int skip=0;
					if(AppLog.portrait) {
						if(values[Matrix.MSCALE_X] <= portraitMin) skip++;
					} else {
						if(widthRatio > heightRatio && values[Matrix.MSCALE_Y] <= 1) skip++;
						else if(widthRatio < heightRatio && values[Matrix.MSCALE_X] <= 1) skip++;
						else if(values[Matrix.MSCALE_X] <= 1 && values[Matrix.MSCALE_Y] <= 1) skip++;
					}
					if(skip>0) return true;
					

					// down_x is reset after each move, so this is the delta since the previous
					// move event, not since the finger went down.
					translateX = (event.getX() - down_x);
					translateY = (event.getY() - down_y);
					// Only axes scaled past the view size are panned; the other axis keeps its
					// centred offset.
					if(values[Matrix.MSCALE_X] > 1 && values[Matrix.MSCALE_Y] <= 1)
						matrix.postTranslate(translateX, 0);
					else if(values[Matrix.MSCALE_X] <= 1 && values[Matrix.MSCALE_Y] > 1)
						matrix.postTranslate(0, translateY);
					else
						matrix.postTranslate(translateX, translateY);

					// Clamps the moved matrix to the view edges and posts it.
					limitBoundary();

					down_x = event.getX();
					down_y = event.getY();
					isDrag=true;
				}
				else if(///////////////////// Rotate Up, Down, Left, Right///////////////////////
			    		isZoom==true && 
			    		TouchEvent_state==TEvent_1_finger+TEvent_drag) {
					//================================================================
				    if (AppLog.ptzEnabled) {
						double off_x= up_x - down_x;
						double off_y= up_y - down_y;

						// Swipes shorter than 60 px on both axes are ignored but still reset the
						// state.
						if((Math.abs(off_x)<60) && (Math.abs(off_y)<60)) {
						}
						else {
							if(AppState.deviceState == null){
							}
							else if(AppState.deviceState.properties.supportPtz!=0) {
								// Map the swipe angle to a pan/tilt direction
								double degree =  (Math.atan2(off_x, off_y) * 180) / Math.PI;
								// atan2 takes x first, so 0 degrees is a swipe straight down, 90
								// is right, -90 is left and ±180 is up. Example: off_x=100,
								// off_y=0 gives 90 and code 2. An angle exactly on a band edge,
								// such as 120, matches no band and leaves the previous code in
								// place.
								if(degree>150 || degree<-150)
									AppLog.ptzDirection = 1;
								else if(degree>120 && degree<150)
									AppLog.ptzDirection = 5;
								else if(degree>60 && degree<120)
									AppLog.ptzDirection = 2;
								else if(degree>30 && degree<60)
									AppLog.ptzDirection = 4;
								else if(degree>-30 && degree<30)
									AppLog.ptzDirection = 0;
								else if(degree>-60 && degree<-30)
									AppLog.ptzDirection = 6;
								else if(degree>-120 && degree<-60)
									AppLog.ptzDirection = 3;
								else if(degree>-150 && degree<-120)
									AppLog.ptzDirection = 7;

								// The local broadcast lets another part of the app show a pan/tilt
								// indicator. The grant flags are cleared from the intent on
								// Android O and later.
								Intent intent = new Intent("action.show.ptz.icon");
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
									intent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
									intent.removeFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
								}
								LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

								if(debug) Log.e(logTag, "PT = " + AppLog.ptzDirection);
								// Sends the chosen direction for the current device id as JSON
								// through the SDK manager.
								mLifeManager.panTilt(JsonUtils.toJson(new DeviceMoveEvent(AppState.duid, AppLog.ptzDirection)));
							}
							else if(debug) Log.e(logTag, "ePTz");
						}
						// Resetting to none keeps later events of the same gesture from matching
						// any branch. This reset happens only when pan/tilt is enabled.
						TouchEvent_state=TEvent_none;
				    }
				}
				else if(///////////////////// Zoom or Scaling ///////////////////////
			    		isZoom==true && 
			    		TouchEvent_state==TEvent_1_finger+TEvent_move) {
					//================================================================
					float dist = spacing(event);
					//Find the scale factor
					zoom(dist / two_finger_distance, down_x, down_y);
					// Storing the new spacing makes each move apply only its incremental ratio, so
					// the zoom follows the finger distance continuously.
					two_finger_distance = dist;
					limitBoundary();
				}

			    return true;
			}

			private void zoom(float scale, float px, float py) {
				if(debug) Log.e(logTag, "Zoom");

				//Re-center or re-fit.
				//Not allow scale down if width or height less than screen.
				float[] values = new float[10];
				matrix.getValues(values);

				// Zoom-out is floored at the fisheye base width; going below it snaps back to the
				// layout computeScale produced for mode 4.
				if(AppState.dewrapMode==4){
					float limitScale = (AppLog.portrait ? viewWidth : viewHeight) * 2f;
					float zoomedWidth = zoomBase * bmpWidth;
					scaleX = zoomedWidth / viewWidth;
					if(values[Matrix.MSCALE_X]*scale <= scaleX) {
						scaleY = limitScale / viewHeight;
						translateX = -(zoomedWidth - viewWidth)/2;
						translateY = -(limitScale - viewHeight)/2;
						applyTransform(scaleX, scaleY, translateX, translateY);
						return;
					}
				} else if(AppLog.portrait){
					// Portrait zoom-out below portraitMin restores the portrait fit, using the
					// scaled sizes stored by computeScale.
					if(values[Matrix.MSCALE_X]*scale <= portraitMin)
					{
						scaleX = portraitMin;
						scaleY = bmpHeight * widthRatio / viewHeight;
						translateX = (viewWidth - scaledWidth) / 2;
						translateY = (viewHeight - scaledHeight) / 2;
						applyTransform(scaleX, scaleY, translateX, translateY);
						return;
					}
				} else if(values[Matrix.MSCALE_Y]*scale <= 1 && values[Matrix.MSCALE_X]*scale <= 1) {
					// Landscape zoom-out that would bring both axes to 1 or less restores the
					// letterbox or pillarbox fit instead of shrinking further.
					if(widthRatio > heightRatio) {
						scaleX = fitScale;
						scaleY = 1;
					} else if(widthRatio < heightRatio) {
						scaleX = 1;
						scaleY = fitScale;
					} else {
						scaleY = scaleX = fitScale;
					}
					translateX = (viewWidth - scaledWidth) / 2;
					translateY = (viewHeight - scaledHeight) / 2;
					applyTransform(scaleX, scaleY, translateX, translateY);
					return;
				}

				// The current on-screen size of the content, used below to keep its centre fixed
				// while scaling.
				float measuredWidth = viewWidth * values[Matrix.MSCALE_X];
				float measuredHeight = viewHeight * values[Matrix.MSCALE_Y];

				//Change scale but do not exceed the MAX scale.
				if(!(values[Matrix.MSCALE_X]* scale > maxScale ||
				   values[Matrix.MSCALE_Y]* scale > maxScale)) 
				{
					scaleX = values[Matrix.MSCALE_X] * scale;
					scaleY = values[Matrix.MSCALE_Y] * scale;
					// Zooms about the content's own centre. Example: translate 0, width 1920 and
					// scale 1.1 give a new translate of -96, and the centre stays at 960.
					translateX = values[Matrix.MTRANS_X] + (1-scale)*measuredWidth/2;
					translateY = values[Matrix.MTRANS_Y] + (1-scale)*measuredHeight/2;
					// The step is dropped entirely if either axis would exceed maxScale, so the
					// zoom stops at the first axis to reach the limit.
					applyTransform(scaleX, scaleY, translateX, translateY);
				}
			}

			//Boundary control
			private void limitBoundary() {
				float[] values2 = new float[10];
				matrix.getValues(values2);
				float offsetX, offsetY;
				// Content spans from the translate value to translate plus view size times scale.
				// A gap on the leading edge is closed by shifting back to 0; a gap on the trailing
				// edge is closed by aligning the far edge with the view. Example: view 1000, scale
				// 2 and translate -1200 give an offset of 200, ending at -1000.
				if (values2[Matrix.MTRANS_X] >= 0) {
					offsetX = -values2[Matrix.MTRANS_X];
				} else if(values2[Matrix.MTRANS_X] < -(viewWidth*(values2[Matrix.MSCALE_X]-1))) {
					offsetX = -(values2[Matrix.MTRANS_X]+ viewWidth*(values2[Matrix.MSCALE_X]-1));
				} else offsetX = 0;

				if (values2[Matrix.MTRANS_Y] >= 0) {
					offsetY = -values2[Matrix.MTRANS_Y];
				} else if(values2[Matrix.MTRANS_Y] < -(viewHeight*(values2[Matrix.MSCALE_Y]-1))) {
					offsetY = -(values2[Matrix.MTRANS_Y]+ viewHeight*(values2[Matrix.MSCALE_Y]-1));
				} else offsetY = 0;

				// Axes no larger than the view are left where they are, so their centred position
				// survives the clamp.
				if(viewWidth*values2[Matrix.MSCALE_X] <= viewWidth) offsetX=0;
				if(viewHeight*values2[Matrix.MSCALE_Y] <= viewHeight) offsetY=0;
				matrix.postTranslate(offsetX, offsetY);

				setMatrix(matrix);
			}


		    // Toggles between the fitted layout and a 2x zoom centred on the last down point.
		    // Which way it goes depends on exact comparisons of the current scales.
		    private void handleDoubleTap(MotionEvent event) {
				float[] values = new float[10];
				matrix.getValues(values);
				if (debug) {
					Log.e(logTag, "DoubleClick");
					for(int i=0; i<10;i++) Log.e(logTag, "matrix.getValues," + "values[" + i + "]=" + values[i]);
					Log.e(logTag, "mBitmap.getWidth()=" + bmpWidth);
					Log.e(logTag, "mBitmap.getHeight()=" + bmpHeight);
					Log.e(logTag, "getX=" + event.getX());
					Log.e(logTag, "getY=" + event.getY());
				}

				// In fisheye mode, when the current scale equals the base, the zoom doubles both
				// axes and the tapped point is moved toward the view centre; any other scale
				// returns to the base fisheye size.
				if(AppState.dewrapMode == 4){
					//Fisheye mode
					float tempScaleX = (zoomBase * bmpWidth)/viewWidth;
					scaleX = tempScaleX;
					float tempScaleY;
					if(AppLog.portrait) {
						if(values[Matrix.MSCALE_X] == scaleX) {
							tempScaleX = maxScale * bmpWidth;
							tempScaleY = viewWidth * 4f;
							translateX = -((down_x + Math.abs(values[Matrix.MTRANS_X]))*2 - viewWidth/2);
							translateY = -((down_y + Math.abs(values[Matrix.MTRANS_Y]))*2 - viewHeight/2);
						} else {
							tempScaleX = zoomBase * bmpWidth;
							tempScaleY = viewWidth * 2f;
							translateX = -((down_x + Math.abs(values[Matrix.MTRANS_X]))/2 - viewWidth/2);
							translateY = -((down_y + Math.abs(values[Matrix.MTRANS_Y]))/2 - viewHeight/2);
						}
						scaleX = tempScaleX / viewWidth;
						scaleY = tempScaleY / viewHeight;
						applyTransform(scaleX, scaleY, translateX, translateY);
						limitBoundary();
					} else {
						if(values[Matrix.MSCALE_X] == scaleX) {
							tempScaleX = maxScale * bmpWidth;
							tempScaleY = viewHeight * 4f;
							translateX = -((down_x + Math.abs(values[Matrix.MTRANS_X]))*2 - viewWidth/2);
							translateY = -((down_y + Math.abs(values[Matrix.MTRANS_Y]))*2 - viewHeight/2);
						} else {
							tempScaleX = zoomBase * bmpWidth;
							tempScaleY = viewHeight * 2f;
							translateX = -((down_x + Math.abs(values[Matrix.MTRANS_X]))/2 - viewWidth/2);
							translateY = -((down_y + Math.abs(values[Matrix.MTRANS_Y]))/values[Matrix.MSCALE_Y] - viewHeight/2);
						}
						scaleX = tempScaleX / viewWidth;
						scaleY = tempScaleY / viewHeight;
						applyTransform(scaleX, scaleY, translateX, translateY);
						limitBoundary();
					}
				}else{
					if(AppLog.portrait) {
						if(values[Matrix.MSCALE_X] == 1) {
							// Portrait zoom-in fills the view height with scale portraitScale. The
							// tapped x position is scaled by the same factor and centred
							// horizontally.
							float ratio = viewHeight/(bmpHeight*widthRatio);
							scaleX = portraitScale;
							scaleY = 1.0f;
							translateX = -(down_x * ratio - viewWidth/2);
							translateY = 0;
							applyTransform(scaleX, scaleY, translateX, translateY);
							limitBoundary();
						}else{
							// Any other portrait scale returns to the full-width fit centred
							// vertically.
							scaleX = 1;
							scaleY = bmpHeight * widthRatio / viewHeight;
							translateX = 0;
							translateY = Math.abs((viewHeight - viewHeight*scaleY)/2);
							applyTransform(scaleX, scaleY, translateX, translateY);
						}

					} else {
						// Pillarboxed fit: both axes are doubled and the tapped point is centred.
						// Example: fitScale 0.889, view 2000 and a tap at x=1000 give translateX
						// -777.8, which puts content point 888.9 (1777.8 after doubling) at the
						// view centre.
						if(values[Matrix.MSCALE_Y]==1 && values[Matrix.MSCALE_X]<1){
							float fitWidth = bmpWidth*heightRatio;
							scaleX = fitScale * 2;
							translateX = viewWidth/2 - 2*(down_x - (viewWidth - fitWidth)/2);
							translateY = viewHeight/2 - 2*down_y;
							applyTransform(scaleX, 2, translateX, translateY);
							limitBoundary();
						} else if(values[Matrix.MSCALE_X]==1 && values[Matrix.MSCALE_Y]<1){
							float fitHeight = bmpHeight*widthRatio;
							scaleY = fitScale * 2;
							translateX = viewWidth/2 - 2*down_x;
							translateY = viewHeight/2 - 2*(down_y - (viewHeight - fitHeight)/2);
							applyTransform(2, scaleY, translateX, translateY);
							limitBoundary();
						} else if(values[Matrix.MSCALE_X]==1 && values[Matrix.MSCALE_Y]==1){
							translateX = viewWidth/2 - 2*down_x;
							translateY = viewHeight/2 - 2*down_y;
							applyTransform(2, 2, translateX, translateY);
							limitBoundary();
						}else if(values[Matrix.MSCALE_X]>1 || values[Matrix.MSCALE_Y]>1){
							// Any zoomed state returns to the fit chosen by computeScale, centred
							// on both axes.
							if(widthRatio > heightRatio) {
								scaleX = fitScale;
								scaleY = 1;
							} else if(widthRatio < heightRatio) {
								scaleX = 1;
								scaleY = fitScale;
							} else {
								scaleY = scaleX = fitScale;
							}
							float fittedWidth = viewWidth * scaleX;
							float fittedHeight = viewHeight * scaleY;
							translateX = (viewWidth - fittedWidth) / 2;
							translateY = (viewHeight - fittedHeight) / 2;
							applyTransform(scaleX, scaleY, translateX, translateY);
						}
					}
				}
			}
		};

		/**
		 * Euclidean distance between the first two pointers, or 0 when fewer than two are down.
		 */
		private float spacing(MotionEvent event) {
			float x,y;
			if (event.getPointerCount()<2) return 0;
			else {
				x = event.getX(0) - event.getX(1);
				y = event.getY(0) - event.getY(1);
				return (float)Math.sqrt(x * x + y * y);
			}
		}
}
