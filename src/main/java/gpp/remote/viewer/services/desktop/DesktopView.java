package gpp.remote.viewer.services.desktop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import gpp.remote.viewer.R;
import gpp.remote.viewer.core.sessions.HostSession;

/**
 * Shows the remote screen bitmap with pan and zoom held in matrix, a draggable round cursor handle
 * and an optional webcam overlay.
 */
public class DesktopView extends SurfaceView implements SurfaceHolder.Callback,
		View.OnTouchListener, GestureDetector.OnGestureListener, HostSession.OnWebCamFrameListener {

	class DrawThread extends Thread
	{
		private SurfaceHolder mSurfaceHolder;
		private boolean mRunning;
		private Paint mPaint;

		private Paint mCamPaint;

		public DrawThread(SurfaceHolder surfaceHolder, Context context) {
			mSurfaceHolder = surfaceHolder;
			mRunning = false;
			
			mPaint = new Paint();
			mPaint.setStrokeWidth(1980);
			
			mCamPaint = new Paint();
			mCamPaint.setColor(Color.GRAY);
			mCamPaint.setStyle(Paint.Style.STROKE);
			mCamPaint.setStrokeWidth(2);
		}

		public void setRunning(boolean running) {
			mRunning = running;
		}

		@Override
		public void run() {
			Canvas canvas;
			while (mRunning) {
				canvas = null;
				try {
					canvas = mSurfaceHolder.lockCanvas();
					synchronized (mSurfaceHolder) {

						if (screen != null) {

							canvas.drawRGB(200, 200, 200);
							canvas.drawBitmap(screen, matrix, mPaint);
							
							if(mShowCam){
								
								if(mCamFrame != null){
									
									canvas.drawBitmap(mCamFrame, new Rect(0, 0, mCamFrame.getWidth(), mCamFrame.getHeight()), mCamRect, mPaint);
									canvas.drawRect(mCamRect, mCamPaint);
								}
							}
							
							if (control) {

								if (clicked) {

									// The source rect uses mouseRound's size for both images, so
									// the two bitmaps must be the same size. clicked is cleared
									// after one frame, so a tap shows the pressed image once.
									canvas.drawBitmap(mouseRoundClicked, new Rect(0,
											0, mouseRound.getWidth(), mouseRound
													.getHeight()), mouseRoundRect,
											mPaint);
									clicked = false;
								} else {

									canvas.drawBitmap(mouseRound, new Rect(0, 0,
											mouseRound.getWidth(),
											mouseRound.getHeight()), mouseRoundRect,
											mPaint);
								}
							}
						} else if (canvas != null)
							canvas.drawRGB(200, 200, 200);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (canvas != null)
						mSurfaceHolder.unlockCanvasAndPost(canvas);
				}
			}
		}
	}

	private DrawThread drawThread = null;
	private Bitmap screen = null;
	private Canvas screenCanvas = null;
	private HostSession mHostSession = null;
	private SurfaceHolder mSurfaceHolder;

	private int devScrW = 0;
	private int devScrH = 0;

	private float screenW = 0;
	private float screenH = 0;

	private float visibleW = 0;
	private float visibleH = 0;
	private float visibleX = 0;
	private float visibleY = 0;

	private boolean control = false;

	private Bitmap mouseRound = null;
	private Bitmap mouseRoundClicked = null;
	private Rect mouseRoundRect;
	private int mouseRoundSize = 0;

	private boolean clicked = false;
	private boolean inRound = false;
	
	private boolean mShowCam = false;
	private int mCamIndex = -1;
	private Rect mCamRect;
	private Bitmap mCamFrame;
	
	private GestureDetector mGestureScanner = null;

	private boolean leftPressed = false;

	public DesktopView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
		setFocusableInTouchMode(true);

		setFadingEdgeLength(0);
		setKeepScreenOn(true);
		setOnTouchListener(this);
		mHostSession = HostSession.getInstance();
		density = getResources().getDisplayMetrics().density;
		mouseRoundSize = (int) (100 * density);
		mCamRect = new Rect(0, 0, (int) (240 * density), (int) (180 * density));
		mGestureScanner = new GestureDetector(context, this);
		mGestureScanner.setIsLongpressEnabled(true);

		mSurfaceHolder = getHolder();
		mSurfaceHolder.addCallback(this);
		mouseRound = BitmapFactory.decodeResource(getResources(),
				R.drawable.round);
		mouseRoundClicked = BitmapFactory.decodeResource(getResources(),
				R.drawable.round_presed);
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo editorInfo) {

		return new RemoteInput(this, true, mHostSession);
	}

	public void showKeyBoard() {

		InputMethodManager imm = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
		// A finished Thread cannot be restarted, so a new one is made unless the old one is still
		// running.
		if (drawThread == null || !drawThread.isAlive()) {

			drawThread = new DrawThread(mSurfaceHolder, getContext());
			drawThread.setName("DRAW_THREAD");
			drawThread.setRunning(true);
			drawThread.setPriority(Thread.MAX_PRIORITY);
			drawThread.start();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		
		// The join is retried on interrupt so that drawing has stopped before the surface goes
		// away.
		boolean retry = true;
		drawThread.setRunning(false);
		while (retry) {
			try {
				drawThread.join();
				retry = false;
			} catch (InterruptedException e) {
				// we will try it again and again...
			}
		}
		InputMethodManager imm = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindowToken(), 0);
	}

	public void setControl(boolean control) {
		this.control = control;
	}

	/**
	 * Maps the handle's top-left from view pixels to remote pixels. With left 500, tx 100 and
	 * scale 2, the result is 200. MSCALE_X serves both axes because every scale applied is
	 * uniform.
	 */
	private void setCursorPosition(Matrix m) {

		float[] f = new float[9];
		m.getValues(f);

		float tx = (int) f[Matrix.MTRANS_X];
		float ty = (int) f[Matrix.MTRANS_Y];

		mHostSession.cursorMove((int) ((mouseRoundRect.left - tx) / f[Matrix.MSCALE_X]),
				(int) ((mouseRoundRect.top - ty) / f[Matrix.MSCALE_X]));
	}

	/**
	 * Reports the part of the remote screen that is on the view, in remote pixels. With width
	 * 1920, scale 2, tx -400 and a 1080 view, visibleX is 200 and visibleW is 1720, capped to 540.
	 */
	private void getScreenRect(Matrix m, Bitmap screen) {

		float[] f = new float[9];
		m.getValues(f);

		float tx = (int) f[Matrix.MTRANS_X];
		float ty = (int) f[Matrix.MTRANS_Y];

		float sW = screen.getWidth() * f[Matrix.MSCALE_X];
		float sH = screen.getHeight() * f[Matrix.MSCALE_Y];

		visibleX = 0;
		visibleY = 0;

		if (tx < 0)
			visibleX = tx * -1 / f[Matrix.MSCALE_X];

		if (ty < 0)
			visibleY = ty * -1 / f[Matrix.MSCALE_X];

		if (sW >= devScrW && tx > 0)
			visibleW = (devScrW - tx) / f[Matrix.MSCALE_X];
		else if (sW < devScrW && tx > 0) {

			visibleW = screenW;

			if (sW + tx > devScrW)
				visibleW = (devScrW - tx) / f[Matrix.MSCALE_X];
		} else if (sW >= devScrW && tx <= 0) {

			visibleW = (sW + tx) / f[Matrix.MSCALE_X];

			if (visibleW > (devScrW / f[Matrix.MSCALE_X]))
				visibleW = (devScrW / f[Matrix.MSCALE_X]);
		} else if (sW < devScrW && tx <= 0)
			visibleW = (sW + tx) / f[Matrix.MSCALE_X];

		if (sH >= devScrH && ty > 0)
			visibleH = (devScrH - ty) / f[Matrix.MSCALE_X];
		else if (sH < devScrH && ty > 0) {

			visibleH = screenH;

			if (sH + ty > devScrH)
				visibleH = (devScrH - ty) / f[Matrix.MSCALE_X];
		} else if (sH >= devScrH && ty <= 0) {

			visibleH = (sH + ty) / f[Matrix.MSCALE_X];

			if (visibleH > (devScrH / f[Matrix.MSCALE_X]))
				visibleH = (devScrH / f[Matrix.MSCALE_X]);
		} else if (sH < devScrH && ty <= 0)
			visibleH = (sH + ty) / f[Matrix.MSCALE_X];

		mHostSession.setCheckRect((int) visibleX, (int) visibleY,
				(int) visibleW, (int) visibleH);

		if (control) {

			setCursorPosition(m);
		}
	}

	int y_old = 0;
	int y_new = 0;
	int zoomMode = 0;
	float pinch_dist_old = 0f;
	float pinch_dist_new = 0f;
	int zoomControllerScale = 1;
	Matrix matrix = null;
	/** The 'saved' matrix */
	Matrix savedMatrix = new Matrix();
	PointF start = new PointF();
	PointF mid = new PointF();
	float oldDist = 1f;

	int mode = 0;
	final static int NONE = 0;
	final static int PAN = 1;
	final static int ZOOM = 2;

	float density = 0;

	@Override
	public boolean onTouch(View view, MotionEvent event) {

		// A second finger, while the first started on the handle, holds the left button for
		// dragging. The button is released once only one finger remains.
		if (event.getPointerCount() > 1 && inRound) {

			if (!leftPressed) {

				mHostSession.sendLeftMouseDown();
				leftPressed = true;
			}
		} else if (event.getPointerCount() == 1 && leftPressed) {

			mHostSession.sendLeftMouseUp();
			leftPressed = false;
		}

		switch (event.getAction() & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_DOWN:

			// Pan and zoom are applied to this snapshot each move, not added step by step.
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());

			// The handle only exists in control mode.
			if (control && mouseRoundRect.contains((int) event.getX(0),
					(int) event.getY(0)))
				inRound = true;
			else
				mode = PAN;
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			// Fingers closer than 10 px are ignored, so the scale never divides by a near-zero
			// distance.
			if (oldDist > 10f) {

				savedMatrix.set(matrix);
				midPoint(mid, event);
				mode = ZOOM;
			}
			break;

		case MotionEvent.ACTION_POINTER_UP:

			// The remaining finger does not pan until a new ACTION_DOWN arrives.
			mode = NONE;
			break;

		case MotionEvent.ACTION_UP:
			inRound = false;
			break;

		case MotionEvent.ACTION_MOVE:

			// Before the first full screen, and after resetScreen, there is nothing to move.
			if (matrix == null)
				break;

			// Dragging the handle comes first, then the webcam box, then pan or zoom. Each box is
			// recentred on the finger and keeps its size. A fast move that leaves the box falls
			// through to pan.
			if (control && mouseRoundRect.contains((int) event.getX(0),
					(int) event.getY(0))) {

				mouseRoundRect.set(((int) event.getX(0) - mouseRoundRect.width() / 2),
								((int) event.getY(0) - mouseRoundRect.width() / 2),
								((int) event.getX(0) + mouseRoundRect.width() / 2),
								((int) event.getY(0) + mouseRoundRect.width() / 2));

				setCursorPosition(matrix);
			} else if(mShowCam && mCamRect.contains((int) event.getX(0), (int) event.getY(0))){
				
				int x =  (int) event.getX(0) - mCamRect.width() / 2;
				int y =  (int) event.getY(0) - mCamRect.height() / 2;
				int x1 = (int) event.getX(0) + mCamRect.width() / 2;
				int y1 = (int) event.getY(0) + mCamRect.height() / 2;
				
				mCamRect.set(x, y, x1, y1);
			}else {

			
				if (mode == PAN) {
	
					matrix.set(savedMatrix);
					matrix.postTranslate(event.getX() - start.x,
							event.getY() - start.y);
				} else if (mode == ZOOM) {
	
					float newDist = spacing(event);
					if (newDist > 10f) {
	
						matrix.set(savedMatrix);
						float scale = (newDist / oldDist);
						matrix.postScale(scale, scale, mid.x, mid.y);
					}
				}

				getScreenRect(matrix, screen);
			}
			break;
		}
		// Every event also reaches the gesture detector, so taps and long presses work alongside
		// dragging.
		mGestureScanner.onTouchEvent(event);

		return true;
	}

	/** Determine the space between the first two fingers */
	private float spacing(MotionEvent event) {

		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/** Calculate the mid point of the first two fingers */
	private void midPoint(PointF point, MotionEvent event) {

		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	@Override
	public boolean onDown(MotionEvent event) {

		return false;
	}

	@Override
	public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX,
			float velocityY) {

		return false;
	}

	@Override
	public void onLongPress(MotionEvent event) {
		
		if (control) {

			mHostSession.sendRightMouseDown();
			mHostSession.sendRightMouseUp();
		}

	}

	@Override
	public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX,
			float distanceY) {

		return false;
	}

	@Override
	public void onShowPress(MotionEvent event) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {

		if (control) {

			clicked = true;
			mHostSession.sendLeftMouseDown();
			mHostSession.sendLeftMouseUp();
		}
		return false;
	}
	
	/**
	 * Stopping first restarts a stream that may already be running. Each frame then requests the
	 * next one.
	 */
	public void showWebCam(int camIndex){
		
		mHostSession.stopWebCam(camIndex);
		mHostSession.startWebCam(camIndex);
		mHostSession.removeOnWebCamFrameListeners(this);
		mHostSession.addOnWebCamFrameListeners(this);
		mHostSession.getWebCamFrame(camIndex);
		mCamIndex = camIndex;
		mShowCam = true;
	}
	
	public void hideWebCam(){
		
		mShowCam = false;
		mCamFrame = null;
		mHostSession.stopWebCam(mCamIndex);
		mHostSession.removeOnWebCamFrameListeners(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		mHostSession.removeOnWebCamFrameListeners(this);
		super.onDetachedFromWindow();
	}

	@Override
	public void onWebCamFrame(Bitmap frame, int camIndex) {

		mCamFrame = frame;
		// Frames can still arrive after hideWebCam, but the draw loop shows them only while
		// mShowCam is set.
		mHostSession.getWebCamFrame(camIndex);
	}

	public void drawRegion(Bitmap region, Point loc) {

		screenCanvas.drawBitmap(region, loc.x, loc.y, null);
	}

	public void drawFullScreen(Bitmap screen) {

		this.screen = screen;
		// new Canvas(Bitmap) throws IllegalStateException for an immutable bitmap, so drawRegion
		// needs a mutable full screen.
		screenCanvas = new Canvas(screen);
		// Each full screen resets zoom and pan to identity.
		matrix = new Matrix();

		calcVisibleRect();
	}

	public void resetScreen() {

		screen = null;
		screenCanvas = null;
		matrix = null;
	}

	private void calcVisibleRect() {

		screenH = screen.getHeight();
		screenW = screen.getWidth();

		getScreenRect(matrix, screen);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

		devScrW = width;
		devScrH = height;

		if (screen != null) {

			matrix = new Matrix();
			calcVisibleRect();
		}

		// The handle is recreated on every size change as a 100 dp square, with its top-left
		// corner at the view centre.
		mouseRoundRect = new Rect(width / 2, height / 2, mouseRoundSize + width
				/ 2, mouseRoundSize + height / 2);
	}
}
