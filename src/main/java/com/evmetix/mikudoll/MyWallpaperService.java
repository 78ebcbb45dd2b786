/*
 * Runs an animated live wallpaper in which a doll sprite climbs up and down one side edge of the
 * screen, leaps across to the other side at random intervals, and can be dragged with a finger.
 * The engine keeps a small state machine in animacion, and draw, run through a Handler, renders
 * one frame for the current state, advances it, and reposts itself with a delay that depends on
 * the state. draw relies on the screen size, vertical step and start position that
 * onSurfaceChanged sets, and onSurfaceChanged also loads the background from a stored file path or
 * a bundled resource. Touch events change the doll's coordinates directly and switch the state to
 * dragging or jumping.
 */
package com.evmetix.mikudoll;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.support.v4.view.MotionEventCompat;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.File;
import java.util.Vector;

public class MyWallpaperService extends WallpaperService{

	/* (non-Javadoc)
	 * @see android.service.wallpaper.WallpaperService#onCreateEngine()
	 */
	@Override
	public Engine onCreateEngine() {
		// Each call builds a new engine, and each engine registers its own preference listener and
		// runs its own Handler loop.
		return new MyWallpaperEngine();
	}

	static Bitmap flip(Bitmap src)
    {
        Matrix m = new Matrix();
        // Scaling x by -1 mirrors the bitmap left to right; createBitmap applies the matrix and
        // returns a new bitmap, so every call allocates one.
        m.preScale(-1, 1);
        Bitmap dst = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, false);
        dst.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        return dst;
    }

	/**
	 * Get background picture.
	 * @return	Bitmap for background picture, scaled to w x h.
	 */
	public Bitmap devuelve_fondo(double w, double h) {
		Bitmap fondo = null;
		
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
	    bmOptions.inJustDecodeBounds = true;
	    // With inJustDecodeBounds set, the decode only fills outWidth and outHeight without
	    // allocating pixels.
	    BitmapFactory.decodeResource(getResources(), R.drawable.background, bmOptions);
	    int photoW = bmOptions.outWidth;
	    int photoH = bmOptions.outHeight;
	    
	    // Determine how much to scale down the image
	    int scaleFactor = (int)Math.max(1, Math.min(photoW / w, photoH / h));
	    // Rounds the factor down to a power of two, e.g. a 1920x3200 image for 480x854 gives
	    // min(4, 3.75) = 3, then 2^floor(log2 3) = 2.
	    scaleFactor= (int)Math.pow(2, Math.floor(Math.log(scaleFactor) / Math.log(2)));
	    // Decode the image file into a Bitmap sized to fill the view
	    bmOptions.inJustDecodeBounds = false;
	    bmOptions.inSampleSize = scaleFactor;
	    bmOptions.inPurgeable = true;
	    
	    do{
	    	// Doubling before the first decode keeps scaleFactor one step ahead of inSampleSize,
	    	// so after an OutOfMemoryError the next attempt uses twice the sample size; attempts
	    	// stop once scaleFactor passes 256 without a bitmap.
	    	scaleFactor*= 2;
	    	try{
	    		fondo = BitmapFactory.decodeResource(getResources(), R.drawable.background, bmOptions);
		    }catch(OutOfMemoryError e){
		    	bmOptions.inSampleSize = scaleFactor;
		    }
	    }while(fondo== null && scaleFactor <= 256);

	    // The decoded bitmap is stretched to exactly w x h; the result is null only if every
	    // attempt failed.
	    return fondo== null ? null : Bitmap.createScaledBitmap(fondo, (int)w, (int)h, true);
	}

	/**
	 * DPI adjust.
	 */
	public int dp_to_pixels(float dp){
		DisplayMetrics metrics= getResources().getDisplayMetrics();
		float fpixels= metrics.density * dp;
		// Adding 0.5 before truncating rounds to the nearest pixel, e.g. density 1.5 and 33 dp
		// give 49.5 + 0.5 = 50.
		return (int)(fpixels + 0.5f);
	}

	/**
	 * Wallpaper engine.
	 */
	private class MyWallpaperEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener{
		/**
		 * Handler.
		 */
		private final Handler handler= new Handler();
		
		/**
		 * Runnable for drawing.
		 */
		private final Runnable drawRunner= new Runnable(){
			/* (non-Javadoc)
			 * @see java.lang.Runnable#run()
			 */
			@Override
			public void run() {
				draw();				
			}
			
		};

		/**
		 * Doll.
		 */
		private MyDoll doll;
		
		/**
		 * Movement options.
		 */
		final int MUEVE_DERECHA= 0, MUEVE_IZQUIERDA= MUEVE_DERECHA + 1, SALTA= MUEVE_IZQUIERDA + 1,
				DESPLAZA= SALTA + 1; 
		
		/**
		 * Previous movement.
		 */
		private int animacion_anterior;
		
		/**
		 * Height.
		 */
		private int height;
		
		/**
		 * Width.
		 */
		private int width;
		
		/**
		 * Current animation. 0: moves to right.
		 * 1: moves to left. 2: jumps. 3: moves.
		 */
		private int animacion,step,posicion,velocidad,indice_mov,drive;
		
		/**
		 * Whether the wallpaper is visible.
		 */
		private boolean visible;
		
		/**
		 * Preferences.
		 */
		private SharedPreferences prefs;
		
		/**
		 * Paint to draw.
		 */
		private Paint paint;
		
		/**
		 * Image for performing movement. Will be flipped. 
		 */
		private Bitmap imagen, fondo;
		
		/**
		 * Starts in MUEVE_DERECHA with MUEVE_IZQUIERDA as the previous state; post only queues the
		 * first frame, so the images loaded below are in place before draw runs on this thread.
		 */
		public MyWallpaperEngine(){
			prefs = PreferenceManager.getDefaultSharedPreferences(MyWallpaperService.this);
			prefs.registerOnSharedPreferenceChangeListener(this);
			
			this.paint= new Paint();
			this.paint.setAntiAlias(true);
			this.animacion= MUEVE_DERECHA;
			this.animacion_anterior= MUEVE_IZQUIERDA;
			this.visible= true;
			handler.post(drawRunner);
			velocidad= 500;

			drive= 0;
			indice_mov= 0;
			// Indexes 0 to 2 are the walk cycle, 3 the jump image and 4 the drag image, as draw,
			// controla_movimiento and haz_salto use them.
			imagenes.add(BitmapFactory.decodeResource(getResources(), R.drawable.troll1));
	    	imagenes.add(BitmapFactory.decodeResource(getResources(), R.drawable.troll2));
			imagenes.add(BitmapFactory.decodeResource(getResources(), R.drawable.troll3));
			imagenes.add(BitmapFactory.decodeResource(getResources(), R.drawable.troll_vuela));
			imagenes.add(BitmapFactory.decodeResource(getResources(), R.drawable.troll4));
			imagen= imagenes.get(indice_mov);
		}

		/**
		 * Actual time.
		 */
		private long t_actual= System.currentTimeMillis();
		
		static private final int INVALID_POINTER_ID = -1;
		private int mActivePointerId= INVALID_POINTER_ID;
		private float mLastTouchX;
		private float mLastTouchY;
		
		/**
		 * Whether it has already jumped.
		 */
		private boolean ha_saltado= true;
		
		/**
		 * Jump wait time.
		 */
		private long espera= 10000;
		
		/**
		 * Draws one frame and schedules the next one.
		 */
		private void draw(){
			SurfaceHolder holder= getSurfaceHolder();
			Canvas canvas = null;
			
			try{
				// lockCanvas may return null when the surface is not ready; the frame is then
				// skipped but the next one is still scheduled.
				canvas= holder.lockCanvas();
				if(canvas!= null){
					switch(animacion){
					case MUEVE_DERECHA:
						velocidad= 400;
						// Runs before the drive check so a forced bounce direction is not replaced
						// by a random one.
						reestablecer_posicion();

						int y= posicion;
						// Places the sprite at the right edge, pushed 33 dp past it so part of it
						// lies off-screen.
						int x= width - imagen.getWidth() + dp_to_pixels(33);

						// A drive of zero means the last run of steps is used up, so a new random
						// run is chosen.
						if(drive== 0)
							reset_drive();
						imagen= flip(imagenes.get(indice_mov));

						controla_movimiento();
						
						// The doll is rebuilt from posicion on every frame, so any drag or jump
						// offset is replaced once a side state resumes.
						doll= new MyDoll("Trollfacey", x, y);
						drawBitmap(canvas, doll, imagen);
						salta_auto();
								
						break;
					case MUEVE_IZQUIERDA:
						velocidad= 400;
						reestablecer_posicion();

						y= posicion;
						x= -dp_to_pixels(33);
						if(drive== 0)
							reset_drive();
						imagen= imagenes.get(indice_mov);

						controla_movimiento();
						
						doll= new MyDoll("Trollfacey", x, y);
						drawBitmap(canvas, doll, imagen);
						salta_auto();
						
						break;
					case SALTA:
						velocidad= 50;
						
						// Resetting t_actual on every jump frame makes the next automatic jump
						// wait count from the end of this jump.
						t_actual= System.currentTimeMillis();
						haz_salto();
						
						drawBitmap(canvas, doll, imagen);
						
						break;
					case DESPLAZA:
						velocidad= 30;

						imagen= imagenes.get(4);
						// Draws at the coordinates onTouchEvent sets, repainted every 30 ms while
						// the finger moves.
						drawBitmap(canvas, doll, imagen);
						break;
					}
				}
			}
			finally{
				if(canvas!= null){
					holder.unlockCanvasAndPost(canvas);
				}
			}
			
			// Removing first leaves at most one pending frame, even when onVisibilityChanged has
			// already posted one.
			handler.removeCallbacks(drawRunner);
			if(visible){
				handler.postDelayed(drawRunner, velocidad);
			}
		}
		
		/**
		 * Call to the private method to make random jumps.
		 */
		private void salta_auto(){
			/*Atualiza animación.*/
			if(System.currentTimeMillis() > t_actual + espera){
				animacion_anterior= animacion;
				
				animacion= SALTA;
				t_actual= System.currentTimeMillis();
				// The next automatic jump comes between 5 and 15 seconds later.
				espera= (long)(5000.0 + Math.random() * 10000.0);
			}
		}

		/**
		 * Resets the direction of the movement.
		 */
		private void reset_drive(){
			// Math.random() * 5 truncates to 0..4, so a run lasts 4 to 8 frames, with the sign
			// picked at even odds.
			drive= (int)(Math.random() * 5) + 4;
			if(Math.random() <= 0.5)
				drive= - drive;
		}
		
		/**
		 * Movement controls.
		 */
		private void controla_movimiento(){
			// drive counts the frames left in the run: positive moves down by step and cycles
			// indice_mov 0, 1, 2; negative moves up and cycles 2, 1, 0.
			if(drive > 0){
				drive--;
				posicion= posicion + step;
				indice_mov++;
				if(indice_mov== 3)
					indice_mov= 0;
			}
			if(drive< 0){
				drive++;
				posicion= posicion - step;
				indice_mov--;
				if(indice_mov == - 1)
					indice_mov= 2;
			}
		}
		
		/**
		 * Resets the position.
		 */
		private void reestablecer_posicion(){
			// Past the bottom limit five upward frames are forced, and above the 20 dp top margin
			// five downward ones.
			if(posicion > height - imagen.getHeight()){
				drive= - 5;
			}
			if(posicion < dp_to_pixels(20)){
				drive= 5;
			}
		}

		/**
		 * Jumps.
		 */
		private void haz_salto(){
			/*Realiza animación de salto.*/
			int half_screen;
			// half_screen is the x at which the sprite is horizontally centred, e.g. width 480 and
			// a 100-pixel image give 190.
			half_screen= width / 2 - imagen.getWidth() / 2;
			if(half_screen % 2 == 1)
				half_screen--;
			
			// From the right edge each frame moves 15 dp left, rising 4 dp while right of centre
			// and falling 4 dp after, an arch; once x is negative the doll lands, its y becomes
			// posicion and the left-edge walk resumes.
			if(animacion_anterior== MUEVE_DERECHA){
				imagen= imagenes.get(3);
				//avanza hasta formar la U
				if(doll.getX() >= 0){
					doll.setX(doll.getX() - dp_to_pixels(15));
					if(doll.getX() >= half_screen)
						doll.setY(doll.getY() - dp_to_pixels(4));
					else
						doll.setY(doll.getY() + dp_to_pixels(4));
				}
				else{
					posicion= doll.getY();
					animacion= MUEVE_IZQUIERDA;
				}
			}
			else if(animacion_anterior== MUEVE_IZQUIERDA){
				// The mirror case also copies y into posicion during the descent, so the landing
				// height follows the last frame.
				imagen= flip(imagenes.get(3));
				if(doll.getX() <= width - imagen.getWidth()){
					doll.setX(doll.getX() + dp_to_pixels(15));
					if(doll.getX() <= half_screen)
						doll.setY(doll.getY() - dp_to_pixels(4));
					else{
						posicion= doll.getY();
						doll.setY(doll.getY() + dp_to_pixels(4));
					}
				}
				else{
					posicion= doll.getY();
					animacion= MUEVE_DERECHA;
				}
			}
		}

		/**
		 * The possible images for the image to show.
		 */
		private Vector<Bitmap> imagenes= new Vector<Bitmap>();

		/**
		 * Draw image on the surface.
		 * @param c	Canvas.
		 * @param doll	Doll.
		 * @param imagen	Image.
		 */
		private void drawBitmap(Canvas c, MyDoll doll, Bitmap imagen) {
			if(fondo== null){
				// Without a background the black fill clears the previous frame before the sprite
				// is drawn.
				c.drawColor(Color.BLACK);
			}
			else{
				c.drawBitmap(fondo, 0, 0, paint);
			}
			c.drawBitmap(imagen, doll.getX(), doll.getY(), paint);
		}
		
		/**
		 * Number of steps in which the height is divided.
		 */
		private final int NUMBER_STEPS= 25;
		
		/* (non-Javadoc)
		 * @see android.service.wallpaper.WallpaperService.Engine#onSurfaceChanged(android.view.SurfaceHolder, int, int, int)
		 */
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height){
			this.width= width;
			this.height= height;
			
			// Example: height 854 and a 100-pixel image give (854 - 200) / 2 / 25 = 13 pixels per
			// step, starting at y = 377.
			this.step= (height - imagen.getHeight() * 2) / 2 / NUMBER_STEPS;
			posicion= height / 2 - imagen.getHeight() / 2;

			// A stored value containing no_background, or no stored value, selects the bundled
			// background image.
			if(prefs.getString("image_custom", "no_background").contains("no_background")){
				fondo= devuelve_fondo(width, height);
			}
			else{
				getBackground(prefs.getString("image_custom", "no_background"));
			}
			
			super.onSurfaceChanged(holder, format, width, height);
		}
		
		@Override
		public void onVisibilityChanged(boolean visible){
			/*Cambia la visibilidad.*/
			this.visible= visible;
			if(visible)
				handler.post(drawRunner);
			else
				handler.removeCallbacks(drawRunner);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder){
			/*Cuando se cierra la superficie se apaga.*/
			super.onSurfaceDestroyed(holder);
			// Clearing visible stops a draw already queued from scheduling another frame.
			visible= false;
			handler.removeCallbacks(drawRunner);
		}
		
		@Override
		public void onDestroy(){
			super.onDestroy();
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			// Any preference change, including the touch setting, reloads the background; a path
			// that names no existing file falls back to the bundled image.
			String imageBg= prefs.getString("image_custom","No background");
			getBackground(imageBg);
		}
		
		private void getBackground(String imageBg){
			// Defaults the size to 480x854 when called before onSurfaceChanged, which also keeps
			// the division at the sample size step from dividing by zero.
			if(width== 0 || height== 0){
				height= 854;
				width= 480;
			}
			if((new File(imageBg)).exists()){
				BitmapFactory.Options options=  new BitmapFactory.Options();
		        options.inJustDecodeBounds = true;
		        fondo = BitmapFactory.decodeFile(imageBg,options);
		        // Integer division first: a 2000-pixel-wide image at width 480 gives 2000 / 960 =
		        // 2, so SampleSize is 4; an image narrower than twice the width gives 0, which
		        // BitmapFactory treats as 1.
		        int SampleSize= (int)(2 * Math.ceil(options.outWidth / (width * 2)));
		        options.inJustDecodeBounds = false;
				do{
			        try{
			        	options.inSampleSize= SampleSize;
			        	fondo = BitmapFactory.decodeFile(imageBg,options);
			        	// Only running out of memory is worth another try; a file that is no image stays null.
			        	if(fondo== null)
			        		break;
			        }
			        catch(OutOfMemoryError e){
			        	// Math.max keeps a zero sample size from staying zero after an
			        	// OutOfMemoryError: 0 becomes 2, then 4.
			        	SampleSize= Math.max(SampleSize, 1) * 2;
			        }
				}while(fondo== null);
				// A failed decode falls back to the bundled background; otherwise the image is
				// stretched to the screen size.
				fondo= fondo== null ? devuelve_fondo(width, height) : Bitmap.createScaledBitmap(fondo, width, height, true);
			}
			else{
				fondo= devuelve_fondo(width, height);
			}
		}

		@Override
	    public void onTouchEvent(MotionEvent ev) {
			if(prefs.getBoolean("touch", true)){
			
			float x1 = ev.getX();
	        float y1 = ev.getY();
	        
	        int action = MotionEventCompat.getActionMasked(ev);

	        // Touches count only within the sprite's bounds widened by 15 dp on each side.
	        boolean puede_mover= x1 > doll.getX() - dp_to_pixels(15) && x1 < doll.getX() + imagen.getWidth() + dp_to_pixels(15) && 
	        		y1 > doll.getY() - dp_to_pixels(15) && y1 < doll.getY() + imagen.getHeight() + dp_to_pixels(15);
	        
	        if(puede_mover){
	        	switch (action) {
	        		case MotionEvent.ACTION_DOWN:{
	        			final int pointerIndex = MotionEventCompat.getActionIndex(ev);
	        			final float x = MotionEventCompat.getX(ev, pointerIndex);
	        			final float y = MotionEventCompat.getY(ev, pointerIndex);

	        			// Remember where we started (for dragging)
	        			mLastTouchX = x;
	        			mLastTouchY = y;
	        			// Save the ID of this pointer (for dragging)
	        			mActivePointerId = MotionEventCompat.getPointerId(ev, 0);
	        			break;
	        		}
	    				case MotionEvent.ACTION_MOVE:{
		    				// Find the index of the active pointer and fetch its position
		    				int pointerIndex = MotionEventCompat.findPointerIndex(ev, mActivePointerId);
		    				// When the tracked pointer is gone, the first pointer is used so the
		    				// drag keeps going.
		    				if(pointerIndex == - 1)
		    					pointerIndex = 0;
		    				final float x = MotionEventCompat.getX(ev, pointerIndex);
		    				final float y = MotionEventCompat.getY(ev, pointerIndex);
		    
		    				// Calculate the distance moved
		    				final float dx = x - mLastTouchX;
		    				final float dy = y - mLastTouchY;
		    
		    				// Move the object
		    				doll.setX(doll.getX() + (int) dx);
		    				doll.setY(doll.getY() + (int) dy);
		    				
		    				animacion= DESPLAZA;
		    
		    				// Remember this touch position for the next move event
		    				mLastTouchX = x;
		    				mLastTouchY = y;
		    				ha_saltado= false;
	
		    				break;
	    				}
	    				case MotionEvent.ACTION_UP: {
		    				// Swapping the remembered side reverses the direction haz_salto would
		    				// otherwise take for the release jump.
		    				if(animacion_anterior== MUEVE_DERECHA)
		    					animacion_anterior= MUEVE_IZQUIERDA;
		    				else
		    					animacion_anterior= MUEVE_DERECHA;
		    				animacion= SALTA;
		    				ha_saltado= true;
		    				mActivePointerId = INVALID_POINTER_ID;
	
		    				break;
	    				}
	    		
	    				case MotionEvent.ACTION_CANCEL: {
		    				// A cancel starts a jump without swapping the remembered side.
		    				animacion= SALTA;
		    				ha_saltado= true;
		    				mActivePointerId = INVALID_POINTER_ID;
		    				break;
	    				}
	    		
	    				case MotionEventCompat.ACTION_POINTER_UP: {
		    				final int pointerIndex = MotionEventCompat.getActionIndex(ev);
		    				final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
		    
		    				if(pointerId == mActivePointerId){
		    					// This was our active pointer going up. Choose a new
		    					// active pointer and adjust accordingly.
		    					final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
		    					mLastTouchX = MotionEventCompat.getX(ev, newPointerIndex);
		    					mLastTouchY = MotionEventCompat.getY(ev, newPointerIndex);
		    					mActivePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
		    				}
		    				break;
	    				}
	    		
	    		}        
	        }

	        
		    // A drag released or cancelled outside the hit area still ends in a jump, since
		    // ha_saltado stays false until a jump starts.
		    if((action == MotionEvent.ACTION_UP || action== MotionEvent.ACTION_CANCEL) && !ha_saltado){
		    	animacion= SALTA;
	    		ha_saltado= true; 
		    }
	    }
		}
		
		}
}
