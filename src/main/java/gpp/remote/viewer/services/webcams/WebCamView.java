/*
 * Shows several webcam frames on one SurfaceView, each drawn through its own matrix so the user
 * can drag it, pinch-zoom it, close it with a corner button or double-tap it. Callers add a webcam
 * by index, then push bitmaps with setWebCamFrame, while a background draw thread repaints every
 * webcam in list order on each pass. Touches go to the first webcam whose frame rectangle holds
 * the first pointer, and results reach the caller through WebCamViewListener. The SurfaceHolder
 * doubles as the lock guarding the webcam list between the UI thread and the draw thread.
 */
package gpp.remote.viewer.services.webcams;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import gpp.remote.viewer.R;

import java.util.ArrayList;

public class WebCamView extends SurfaceView implements SurfaceHolder.Callback,View.OnTouchListener {
	
	/**
	 * onWebCamClose receives the webcam's own index, while onDoubleTap receives its position in
	 * the list.
	 */
	public interface WebCamViewListener{
		void onWebCamClose(int index);
		void onDoubleTap(int index);
	}

	private SurfaceHolder mSurfaceHolder;
	private DrawThread mDrawThread = null;
	private ArrayList<WebCam> mWebCams = new ArrayList<WebCam>();
	private WebCamViewListener listener = null;
	private float density;
	
	class WebCam {
		private Bitmap mCloseButton = null;
		private int mCloseSize;
		private int mIndex = -1;
		private Rect mFrameRect = new Rect();
		private Rect mCloseRect = new Rect();
		private Bitmap mFrame = null;
		/**
		 * mMatrix maps bitmap pixels to view coordinates; mSavedMatrix is its snapshot at gesture
		 * start, and each move rebuilds mMatrix from that snapshot so steps don't compound.
		 */
		private Matrix mMatrix = new Matrix();
		private Matrix mSavedMatrix = new Matrix();
		private PointF start = new PointF();
		private PointF mid = new PointF();
		private float oldDist = 1f;
		private int mode = NONE;
		private float mFrameWidth, mFrameHeight;
		private Paint mCamPaint = new Paint();
		private long lastTapTime = 0;
		/**
		 * A down event within 150 ms of the last up event counts as a double tap.
		 */
		private long doubleTapInterval = 150;
		private static final int NONE = 0;
		private static final int PAN = 1;
		private static final int ZOOM = 2;
		
		public WebCam(int index){
			mIndex = index;
			// Sizes scale with density; at density 2 the close button is 60 px and the frame
			// target is 640 by 480.
			mCloseSize = (int)(30*density);
			mFrameWidth = 320 * density;
			mFrameHeight = 240 * density;
			mCloseButton = BitmapFactory.decodeResource(getResources(),R.drawable.close);
			mCamPaint.setColor(Color.GRAY);
			mCamPaint.setStyle(Paint.Style.STROKE);
			mCamPaint.setStrokeWidth(2);
		}
		
		public int getIndex(){
			return mIndex;
		}
		
		public Bitmap getFrame(){
			return mFrame;
		}
		
		public void setFrame(Bitmap frame){
			// Only the first frame sets the fit scale, e.g. a 320x240 bitmap at density 2 gets
			// scale 2; later frames reuse that matrix whatever their size.
			if(mFrame == null){
				mFrame = frame;
				mMatrix.postScale(mFrameWidth/frame.getWidth(), mFrameHeight/frame.getHeight());
				setFrameRect();
			}
			mFrame = frame;
		}
		
		/**
		 * Reads only translation and scale from the matrix, which is enough because these gestures
		 * only translate and scale, then puts the close button square in the top-right corner;
		 * needs mFrame set.
		 */
		private void setFrameRect(){
			float[] f = new float[9];
		    mMatrix.getValues(f);
		    int dx = (int)f[Matrix.MTRANS_X];
		    int dy = (int)f[Matrix.MTRANS_Y];
		    int width = (int)(f[Matrix.MSCALE_X]*mFrame.getWidth());
		    int height = (int)(f[Matrix.MSCALE_Y]*mFrame.getHeight());
		    mFrameRect.set(dx,dy,dx+width,dy+height);
		    mCloseRect.set(mFrameRect.right-mCloseSize,mFrameRect.top,mFrameRect.right,mFrameRect.top+mCloseSize);
		}
		
		public Rect getFrameRect(){
			return mFrameRect;
		}
		
		public void draw(Canvas canvas, Paint mPaint){
			// Nothing is drawn until the first frame arrives.
			if(mFrame != null){
				canvas.drawBitmap(mFrame, mMatrix, mPaint);
				canvas.drawRect(mFrameRect, mCamPaint);
				canvas.drawBitmap(mCloseButton,
								new Rect(0,0,mCloseButton.getWidth(),mCloseButton.getHeight()),
								mCloseRect,
								mPaint);
			}
		}
		
		public void onTouch(MotionEvent event) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
				   case MotionEvent.ACTION_DOWN:
					   long tapInterval = System.currentTimeMillis() - lastTapTime;
					   if (tapInterval <= doubleTapInterval) {
						   // Reports the list position rather than mIndex.
						   listener.onDoubleTap(mWebCams.indexOf(WebCam.this));
					   }
					   if(mCloseRect.contains((int)event.getX(0), (int)event.getY(0))){
						   listener.onWebCamClose(mIndex);
						   // Removal takes the holder lock the draw thread holds while iterating.
						   synchronized (mSurfaceHolder) {
							   mWebCams.remove(WebCam.this);
						   }
					   }else{
						   mSavedMatrix.set(mMatrix);
						   start.set(event.getX(), event.getY());
						   mode = PAN;
					   }
					   break;
				   case MotionEvent.ACTION_UP:
					   lastTapTime = System.currentTimeMillis();
					   break;
				   case MotionEvent.ACTION_POINTER_UP:
					   // Lifting a second finger stops all movement until the next first-finger
					   // down starts a new pan.
					   mode = NONE;
					   break;
				   case MotionEvent.ACTION_POINTER_DOWN:
					   // Zoom starts only when the pointers are over 10 px apart, keeping oldDist
					   // away from zero in the ratio below.
					   oldDist = spacing(event);
					   if (oldDist > 10f) {
						   mSavedMatrix.set(mMatrix);
						   midPoint(mid, event);
						   mode = ZOOM;
					   }
					   break;
				   case MotionEvent.ACTION_MOVE:
					   if (mode == PAN) {
						   mMatrix.set(mSavedMatrix);
						   mMatrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
					   } else if (mode == ZOOM) {
						   float newDist = spacing(event);
						   if (newDist > 10f) {
							   mMatrix.set(mSavedMatrix);
							   // E.g. fingers 100 px apart at start and 150 px now give 1.5x about
							   // the starting midpoint.
							   float scale = (newDist / oldDist);
							   mMatrix.postScale(scale, scale, mid.x, mid.y);
						   }
					   }
					   // Keeps hit testing and the close button in step with the moved image.
					   setFrameRect();
					   break;
			}
		}
		
		private float spacing(MotionEvent event) {
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			return (float) Math.sqrt(x * x + y * y);
		}
		
		private void midPoint(PointF point, MotionEvent event) {
			float x = event.getX(0) + event.getX(1);
			float y = event.getY(0) + event.getY(1);
			point.set(x / 2, y / 2);
		}
	}

	public WebCamView(Context context, final AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
		setFocusableInTouchMode(true);
		setFadingEdgeLength(0);
		setKeepScreenOn(true);
		setOnTouchListener(this);
		density = getResources().getDisplayMetrics().density;
		mSurfaceHolder = getHolder();
		mSurfaceHolder.addCallback(this);
	}
	
	public void setOnWebCamViewListener(WebCamViewListener listener){
		this.listener = listener;
	}
	
	public void addWebCam(int index){
		synchronized (mSurfaceHolder) {
			mWebCams.add(new WebCam(index));
		}
	}
	
	public ArrayList<WebCam> getWebCams(){
		return mWebCams;
	}
	
	/**
	 * Every webcam with that index gets the frame; nothing happens if none matches.
	 */
	public void setWebCamFrame(int index, Bitmap frame){
		for(WebCam element:mWebCams){
			if(element.getIndex() == index)
				element.setFrame(frame);
		}
	}
	
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

	public void surfaceCreated(SurfaceHolder holder) {
		// A finished Thread can't be restarted, so a new one is made whenever none is alive.
		if (mDrawThread == null || !mDrawThread.isAlive()) {
			mDrawThread = new DrawThread(mSurfaceHolder,this.getContext());
			mDrawThread.setName("DRAW_THREAD");
			mDrawThread.setPriority(Thread.MAX_PRIORITY);
			mDrawThread.setRunning(true);
			mDrawThread.start();
		}
	}
	
	public void surfaceDestroyed(SurfaceHolder holder) {
		boolean retry = true;
		// Clears the flag, then joins, retrying after interrupts, so the method returns only once
		// the thread has stopped using the surface.
		mDrawThread.setRunning(false);
		while (retry) {
			try {
				mDrawThread.join();
				retry = false;
			} catch (InterruptedException e) {}
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// The earliest-added webcam under the first pointer receives the event, even though later
		// ones are drawn over it.
		for(WebCam element:mWebCams){
			if(element.getFrameRect().contains((int)event.getX(0), (int)event.getY(0))){
				element.onTouch(event);
				break;
			}
		}
		// Consuming every event keeps the rest of each gesture coming to this listener.
		return true;
	}
	
	class DrawThread extends Thread {
		
		private SurfaceHolder mSurfaceHolder;
		private Paint mPaint;
		private volatile boolean mRunning;

		public DrawThread(SurfaceHolder surfaceHolder, Context context) {
			mSurfaceHolder = surfaceHolder;
			mRunning = false;
			mPaint = new Paint();
		}

		public void setRunning(boolean running) {
			mRunning = running;
		}

		public void run() {
			while (mRunning) {
				Canvas canvas = null;
				try {
					// Holding the holder lock while drawing keeps addWebCam and close from
					// changing the list mid-pass; any exception drops that pass, and the canvas is
					// posted whenever one was obtained.
					canvas = mSurfaceHolder.lockCanvas();
					synchronized (mSurfaceHolder) {
						// Repainting the background each pass clears images at their old
						// positions.
						canvas.drawRGB(200,200,200);
						for(WebCam element:mWebCams){
							element.draw(canvas, mPaint);
						}
					}
				} catch (Exception e) {
				} finally {
					if (canvas != null) {
						mSurfaceHolder.unlockCanvasAndPost(canvas);
					}
				}
			}
		}
	}

}
