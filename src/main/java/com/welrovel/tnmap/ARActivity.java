package com.welrovel.tnmap;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import app.data.Listing;

import permission.PermissionHelper;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.Task;

/** 
 * AR Direction overlay 
 */
public class ARActivity extends BaseActivity implements SensorEventListener {
	private static final String TAG = "ARActivity";
	
	SummaryPaneFragment summaryPane;
	
	/** Target to find with AR */
	Listing listing;
	/** Fused location provider client */
	private FusedLocationProviderClient locationClient;
	/** Location request used for updates */
	private LocationRequest locationRequest;
	/** Current location settings */
    private LocationSettingsRequest locationSettings;	

    /** Current user location */
    private Location currentLocation;
    private Location targetLocation;
    
    /***************************************************************
     * 	Camera
     */
    CameraPreview cameraView;
    
    /***************************************************************
     * 	Sensors
     */
    // sensor manager instance
    SensorManager sensorManager;
    /** Accelerometer sensor reference */
    Sensor accelerometer;
    /** Magnetometer sensor reference */
    Sensor magnetometer;
    
    private final float[] accelValues = new float[3];		// last accelerometer data read
    private final float[] magValues = new float[3];			// last magnetic data read
    private int accelIndex = -1, magIndex = -1;
    private final float[][] accelHistory = new float[2][3];	// history for Kalman filter
    private final float[][] magHistory = new float[2][3];	// history for Kalman filter
    	            
    
    /***************************************************************
     * 	OpenGL and associated
     */
	// wrapper view for the GL render
	GLSurfaceView glView;
    ARRenderer renderer;
	
	// Class to create customized 3D rendering objects and surfaces
	class ARRenderer implements GLSurfaceView.Renderer {
		private int width, height;
		protected void applyViewport(GL10 gl, int width, int height) {
			if (cameraView == null) return;
			
			gl.glViewport(0, 0, width, height);
			
	        final float fwidth = cameraView.fovX;
			final float fheight = cameraView.fovY;
			
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			GLU.gluPerspective(gl, fheight, fwidth/fheight, 0.1f, 1000.0f);
			cameraView.fovResolved = false;
			
		}
		public ARRenderer() {}
		@Override public void onDrawFrame(GL10 gl) {
			if (cameraView == null) {
				return;
			}
			
			if (cameraView.fovResolved)
				applyViewport(gl, width, height);
			
	        // clear the screen and depth buffers
	        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);  
	        
	        // go to model view
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();
			
	        // apply the sensor orientation matrix
			synchronized (sensorManager) { gl.glMultMatrixf(rotationMatrix, 0); }
	        
			// render grid
			gridOverlay.drawGrid(gl);
			// render direction arrow
			arrow.drawArrow(gl);
			// render distance labels
			distanceLabels.drawLabels(gl);
	        
		}
		@Override public void onSurfaceChanged(GL10 gl, int width, int height) {
			// store our dimensions
			this.width = width;
			this.height = height;
			
			applyViewport(gl, width, height);
		}
		@Override public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			// load the distance label texture
			distanceLabels.loadTexture(gl);
	        
	        // disable dithering for performance
	        gl.glDisable(GL10.GL_DITHER);
			// set clear color to invisible (transparent)
			gl.glClearColor(0,0,0,0);
	        
	        // enable face culling, with clockwise front faces
	        gl.glEnable(GL10.GL_CULL_FACE);
	        gl.glFrontFace(GL10.GL_CW);

	        // enable smooth shading
	        gl.glShadeModel(GL10.GL_SMOOTH);
	        	        
	        // enable alpha blending
	        gl.glEnable(GL10.GL_BLEND);
	        // standard (non-premultiplied) alpha blending
	        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
	        
	        // enable depth testing
	        gl.glEnable(GL10.GL_DEPTH_TEST);
		}
	}

	
	// Declare a 3D grid object to illustrate the grid layer
    class GridOverlay {
    	private FloatBuffer vertices;		// buffer holding the vertices
		int vertexCount;
    	// overlay color parameters
		float red;
		float green;
		float blue;
		float alpha;
		
		public void drawGrid(GL10 gl) {
			gl.glColor4f(red, green, blue, alpha);
	        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
	        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices);
	        gl.glLineWidth(1.0f);
	        gl.glDrawArrays(GL10.GL_LINES, 0, vertexCount);
	        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		}
		
		public void setColor(float red, float green, float blue, float alpha) {
			this.red = red;
			this.green = green;
			this.blue = blue;
			this.alpha = alpha;
		}
		
		public GridOverlay(float red, float green, float blue, float alpha) {
			setColor(red, green, blue, alpha);
    
	        // set up vectors to draw grid
	        // we need a grid of repeating coordinates, along x and y
			float depth = -2f;
			int density = 250;
			float scale = 250f;
	        float[] vec = new float[3*2*2*(density+1)];
	        
	        int pos = 0; float v = 2*scale/density;
        	for (float u = -scale; u < scale; u += v) {
        		vec[pos++] = -scale; vec[pos++] = u; vec[pos++] = depth;
        		vec[pos++] = scale; vec[pos++] = u; vec[pos++] = depth;

        		vec[pos++] = u; vec[pos++] = -scale; vec[pos++] = depth;
        		vec[pos++] = u; vec[pos++] = scale; vec[pos++] = depth;
        	}
	        
			// get a byte buffer for the written coordinates
			ByteBuffer vbb = ByteBuffer.allocateDirect(pos * 4);
			// use the platform's native byte order
			vbb.order(ByteOrder.nativeOrder());
			// allocate our floatbuffer
			vertices = vbb.asFloatBuffer();
			// and assign the vec array to it
			vertices.put(vec, 0, pos);
			// this is a way of telling OpenGL where to start reading/mapping the vertices to
			vertices.position(0);
			
			// the count of points assigned to vertices
			vertexCount = pos/3;
		}
    }
    private GridOverlay gridOverlay = new GridOverlay(0.75f, 0.75f, 0.75f, 0.75f);

	// Glyph metrics in the sprite texture: left, top, right, bottom, width, height
	static final float[][] glyphMetrics = new float[][] {
			{186, 768, 304, 1023, 0, 0}, // 0
			{304, 768, 388, 1023, 0, 0},
			{388, 768, 502, 1023, 0, 0},
			{502, 768, 600, 1023, 0, 0},
			{600, 768, 706, 1023, 0, 0},
			{706, 768, 808, 1023, 0, 0},
			{808, 768, 914, 1023, 0, 0},
			{236, 512, 344, 767, 0, 0},
			{344, 512, 444, 767, 0, 0},
			{444, 512, 550, 767, 0, 0}, // 9
			{550, 512, 600, 767, 0, 0}, // decimal point
			{0, 768, 186, 1023, 0, 0}, // leading glyph
			{600, 512, 1023, 767, 0, 0}, // kilometre unit
			{698, 512, 1023, 767, 0, 0} // metre unit
		};
	static {
		for (int i = 0; i < glyphMetrics.length; i++) {
			// for OpenGL, need to change the Y coordinates to be bottom-up, which leaves us in the bottom left
			glyphMetrics[i][0] /= 1023;
			glyphMetrics[i][1] = (1024-glyphMetrics[i][1])/1023;
			glyphMetrics[i][2] /= 1023;
			glyphMetrics[i][3] = (1024-glyphMetrics[i][3])/1023;
			
			// glyph width and height in texture units, doubled
			glyphMetrics[i][4] = 2*(glyphMetrics[i][2]-glyphMetrics[i][0]);
			glyphMetrics[i][5] = 2*(glyphMetrics[i][3]-glyphMetrics[i][1]);
		}
	}
	
	// Declare a distance label, along with a draw function
	class DistanceLabels {
		public int textureId;

		/** Vertices (5 coordinates) for a distance sprite label */
		private FloatBuffer spriteVertices;
		/** Indices for the sprite quad */
		private ByteBuffer spriteIndices;
		/** Vertices for the current text label */
		private FloatBuffer textVertices;
		/** Indices for the current text label */
		private ByteBuffer textIndices;
		/** Last distance used to generate a text label */
		float lastDistance = -1;
		
		/** Scratch buffer: one vertex, xyz coord + uv texture coordinate */
		private float[] scratch = new float[5];
		/** Scratch buffer: the 3 indices of one triangle */
		private byte[] iScratch = new byte[3];
		/** Internal vertex list offset (in vertices, so not indices), equal to vertices processed */
		private byte cVertex = 0;
		/** Internal index count (number of entries in the buffer) */
		private byte cIndex = 0;
		
		float addGlyph(int glyphIndex, float destX) {
			// build a quad, two triangles, ending at destX
			scratch[0] = 0 + destX - glyphMetrics[glyphIndex][4]; scratch[1] = -1 + glyphMetrics[glyphIndex][5]; scratch[2] = 0;
			scratch[3] = glyphMetrics[glyphIndex][0]; scratch[4] = glyphMetrics[glyphIndex][1];
			textVertices.put(scratch);
			scratch[0] = 0 + destX - glyphMetrics[glyphIndex][4]; scratch[1] = -1; scratch[2] = 0;
			scratch[3] = glyphMetrics[glyphIndex][0]; scratch[4] = glyphMetrics[glyphIndex][3];
			textVertices.put(scratch);
			scratch[0] = 0 + destX; scratch[1] = -1; scratch[2] = 0;
			scratch[3] = glyphMetrics[glyphIndex][2]; scratch[4] = glyphMetrics[glyphIndex][3];
			textVertices.put(scratch);
			scratch[0] = 0 + destX; scratch[1] = -1 + glyphMetrics[glyphIndex][5]; scratch[2] = 0;
			scratch[3] = glyphMetrics[glyphIndex][2]; scratch[4] = glyphMetrics[glyphIndex][1];
			textVertices.put(scratch);
			
			// add indices for the two triangles which make up the quad
			iScratch[0] = cVertex;
			iScratch[1] = (byte) (cVertex + 1);
			iScratch[2] = (byte) (cVertex + 2);
			textIndices.put(iScratch);
			iScratch[0] = cVertex;
			iScratch[1] = (byte) (cVertex + 2);
			iScratch[2] = (byte) (cVertex + 3);
			textIndices.put(iScratch);
			// increment the indices we consumed
			cVertex += 4;
			cIndex += 6;
			
			// return the advance distance for this text character
			return glyphMetrics[glyphIndex][4];
		}
				
		public void drawLabels(GL10 gl) {
			if (currentLocation == null || targetLocation == null) return; // prerequisites
			
			float bearing = currentLocation.bearingTo(targetLocation);
			float distance = currentLocation.distanceTo(targetLocation);
			int intDistance = Math.round(distance);
			float textDistance;
			if (intDistance >= 1000)
				textDistance = 100*Math.round(intDistance/100f);
			else
				textDistance = intDistance;
			
			// rebuild the label if the displayed distance has changed
			if (textDistance != lastDistance) {
				lastDistance = textDistance;
				// a distance of zero is drawn as a single '0' digit
				int digits = lastDistance == 0 ? 1 : (int) (Math.log10(textDistance) + 1);
				float offset = 0;

				if (lastDistance == 0 || digits <= 3) {
					Log.v(TAG, "digits = " + digits);
					// only care about meters
					offset = glyphMetrics[11][4] + glyphMetrics[13][4];
					
					// calculate the width of the label (so as to center it)
					// 0 is special, put in a single '0'
					if (lastDistance == 0) {
						offset += glyphMetrics[0][4];
					} else {
						for (int v = (int) lastDistance; v >= 1; v /= 10)
							offset += glyphMetrics[v % 10][4];
					}

					offset /= 2;

					// allocate enough space for digits + 2 glyphs
					textVertices = ByteBuffer.allocateDirect((digits + 2) * 5 * 4 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
					textIndices = ByteBuffer.allocateDirect((digits + 2) * 2 * 3);
					cIndex = 0; cVertex = 0;
					
					// fill in the string starting backwards, with the metre unit
					offset -= addGlyph(13, offset);
					// multiple digits - use the digits from the value in meters
					if (lastDistance == 0) {
						offset -= addGlyph(0, offset);
					} else {
						for (int v = (int) lastDistance; v >= 1; v /= 10) {
							// right-most digit is least significant
							offset -= addGlyph(v % 10, offset);
						}
					}
				} else {
					float distance100 = textDistance/100f;
					offset = glyphMetrics[11][4] + glyphMetrics[10][4] + glyphMetrics[12][4];
	
					// add the width of each digit of the value in hundreds of meters
					for (int v = (int) lastDistance / 100; v >= 1; v /= 10) {
						offset += glyphMetrics[v % 10][4];
					}

					offset /= 2;
					
					// allocate enough space for digits + 1 glyphs
					textVertices = ByteBuffer.allocateDirect((digits + 1) * 5 * 4 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
					textIndices = ByteBuffer.allocateDirect((digits + 1) * 2 * 3);
					cIndex = 0; cVertex = 0;
										
	 				// fill in the string starting backwards (right-most digit is least significant)
					// suffix: kilometre unit
					offset -= addGlyph(12, offset);
					// 100ths digit
					offset -= addGlyph((int) (distance100 % 10), offset);
					
					// decimal point
					offset -= addGlyph(10, offset);
					// whole kilometres
					for (int v = (int) lastDistance / 1000; v >= 1; v /= 10) {
						offset -= addGlyph(v % 10, offset);
					}
				} // end if distance <= 1000
				
				// leading glyph, left-most
				addGlyph(11, offset);
				

				// fix the position of the buffers, as if it had just been processed
				textVertices.position(0);
				textIndices.position(0);
			} // end if distance changed
			
			gl.glColor4f(1, 1, 1, 1);
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
	        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
	        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	        gl.glClientActiveTexture(GL10.GL_TEXTURE0);
	        
        	// make distance label face the user
			gl.glLoadIdentity();
			gl.glTranslatef(0f, 0f, -1.0f);
			synchronized (sensorManager) { gl.glMultMatrixf(rotationMatrix, 0); }
			gl.glRotatef(bearing, 0, 0, -1);
			gl.glTranslatef(0, distance, 0f);

			// set up vertex and texture coordinate pointers
			spriteVertices.position(0);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 20, spriteVertices);
			spriteVertices.position(3);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 20, spriteVertices);
			
			// now render the object
			gl.glDrawElements(GL10.GL_TRIANGLE_FAN, 4, GL10.GL_UNSIGNED_BYTE, spriteIndices);
			
			// now draw the distance text at half scale
			gl.glLoadIdentity();
			gl.glTranslatef(0f, 0f, -2.0f);
			synchronized (sensorManager) { gl.glMultMatrixf(rotationMatrix, 0); }
			gl.glRotatef(bearing, 0, 0, -1);
			gl.glScalef(0.5f, 0.5f, 0.5f);

			// set up vertex and texture coordinate pointers
			textVertices.position(0);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 20, textVertices);
			textVertices.position(3);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 20, textVertices);
			
			// now render the object
			gl.glDrawElements(GL10.GL_TRIANGLES, cIndex, GL10.GL_UNSIGNED_BYTE, textIndices);
        
	        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	    	gl.glBindTexture(GL10.GL_TEXTURE_2D, -1);
			gl.glDisable(GL10.GL_TEXTURE_2D);
		}
		
		public void loadTexture(GL10 gl) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = false;
			
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ar_sprite, options);
			if (bmp == null) {
				Log.e(TAG, "Unable to load necessary texture");
			}
			
			int[] textures = new int[1];
			gl.glGenTextures(1, textures, 0);
			textureId = textures[0];
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
			

	        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR); //GL10.GL_NEAREST for no interpolation
	        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR); //GL10.GL_NEAREST for no interpolation
			
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
			bmp.recycle();
		}
		
		public DistanceLabels() {			
	        float[] vec = new float[]{
					// format: XYZ uv (coordinate in texture space [0,1])
					0+-2.0f, 0, 0, 0, 0.5f,			// lower-left
					0+-2.0f, 0, 4.0f, 0, 1.0f,		// upper-left
					0+2.0f, 0, 4.0f, 0.5f, 1.0f,	// upper-right
					0+2.0f, 0, 0, 0.5f, 0.5f	// lower-right
			};
			// get a byte buffer from our vec array
			ByteBuffer vbb = ByteBuffer.allocateDirect(vec.length * 4);
			// use the platform's native byte order
			vbb.order(ByteOrder.nativeOrder());
			// allocate our floatbuffer
			spriteVertices = vbb.asFloatBuffer();
			// and assign the vec array to it
			spriteVertices.put(vec);
			// this is a way of telling OpenGL where to start reading/mapping the vertices to
			spriteVertices.position(0);
			
			
			// set up the sprite position index
			byte[] ndx = new byte[]{0, 1, 2, 3};
			// allocate the byte buffer for the indices
			ByteBuffer ibb = ByteBuffer.allocateDirect(4);
			// assign the array to the byte buffer
			ibb.put(ndx);
			// reset the index buffer position to the beginning
			ibb.position(0);
			spriteIndices = ibb;
		}
	}
    private DistanceLabels distanceLabels = new DistanceLabels();
	
	// Declare the arrow object, along with a draw function
	class DirectionArrow {
		private FloatBuffer vertices;
		private ByteBuffer fillIndices;
		private ByteBuffer outlineIndices;

		public void drawArrow(GL10 gl) {
			if (targetLocation == null || currentLocation == null) return;
			
			float bearing = currentLocation.bearingTo(targetLocation);
			
			// offset cycles over a two second period
			final long PERIOD = 2000L;
			float interval = (System.currentTimeMillis() % PERIOD)/(float) PERIOD - 0.5f;
	        					
			// make the arrow face the user
			gl.glLoadIdentity();
			gl.glTranslatef(0f, 0f, -2f);
			synchronized (sensorManager) { gl.glMultMatrixf(rotationMatrix, 0); }
			gl.glRotatef(bearing, 0, 0, -1);
	        
	        // aside from rotation, shift the indicator
			gl.glTranslatef(0, interval, 0);
	        
	        // scale the orientation arrow down to size
			gl.glScalef(0.5f, 0.5f, 0.5f);
	        
			
			// set the fill color	
			gl.glColor4f(0.368627f, 0.811765f, 0.894118f, 1);
	        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
	        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices);
	        // and draw the fill triangles
	        gl.glDrawElements(GL10.GL_TRIANGLES, fillIndices.capacity(), GL10.GL_UNSIGNED_BYTE, fillIndices);
	        
	        gl.glColor4f(0.019608f, 0.643137f, 0.898039f, 1);
	        gl.glDrawElements(GL10.GL_TRIANGLES, outlineIndices.capacity(), GL10.GL_UNSIGNED_BYTE, outlineIndices);
	        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
			
		}
        
        // constructor
        public DirectionArrow() {

			// vertex list for the arrow model, xyz
			float[] vec = new float[]{
				0.1143072f, 0.001313197f, -0.02345f,
				0.1143072f, 0.221544f, -0.02345f,
				0.1104123f, -0.02827275f, -0.02345f,
				0.05369025f, 1.001732f, -0.02345f,
				0.383045f, 0.132358f, -0.02345f,
				0.38939f, 0.1308127f, -0.02345f,
				0.395915f, 0.130521f, -0.02345f,
				0.402375f, 0.1314935f, -0.02345f,
				0.4085225f, 0.1336942f, -0.02345f,
				0.4141325f, 0.13704f, -0.02345f,
				0.41899f, 0.1414052f, -0.02345f,
				0.422915f, 0.146626f, -0.02345f,
				0.424865f, 0.1780033f, -0.02345f,
				0.4257575f, 0.1525057f, -0.02345f,
				0.42696f, 0.1718168f, -0.02345f,
				0.427415f, 0.1588237f, -0.02345f,
				0.42782f, 0.1653423f, -0.02345f,
				0.0989925f, -0.05584225f, -0.02345f,
				0.0808265f, -0.07951675f, -0.02345f,
				0.05715175f, -0.097683f, -0.02345f,
				0.02958225f, -0.1091028f, -0.02345f,
				0.0440035f, 1.015172f, -0.02345f,
				0.03116275f, 1.025652f, -0.02345f,
				0.01604757f, 1.03245f, -0.02345f,
				-3.612325e-06f, -0.1129977f, -0.02345f,
				-0.000312245f, 1.035105f, -0.02345f,
				-0.0295895f, -0.1091028f, -0.02345f,
				-0.002215065f, 1.034912f, -0.02345f,
				-0.01680172f, 1.033435f, -0.02345f,
				-0.03229725f, 1.027555f, -0.02345f,
				-0.057159f, -0.097683f, -0.02345f,
				-0.0457425f, 1.017865f, -0.02345f,
				-0.0562215f, 1.005025f, -0.02345f,
				-0.1143145f, 0.221544f, -0.02345f,
				-0.08083375f, -0.07951675f, -0.02345f,
				-0.09899975f, -0.05584225f, -0.02345f,
				-0.1104195f, -0.02827275f, -0.02345f,
				-0.1143145f, 0.001313197f, -0.02345f,
				-0.4227875f, 0.1825287f, -0.02345f,
				-0.3783475f, 0.1340005f, -0.02345f,
				-0.385095f, 0.132358f, -0.02345f,
				-0.39203f, 0.1320482f, -0.02345f,
				-0.398895f, 0.133083f, -0.02345f,
				-0.4054325f, 0.1354232f, -0.02345f,
				-0.411395f, 0.138981f, -0.02345f,
				-0.4165575f, 0.1436225f, -0.02345f,
				-0.4207275f, 0.1491735f, -0.02345f,
				-0.4237475f, 0.1554247f, -0.02345f,
				-0.4250175f, 0.1759533f, -0.02345f,
				-0.425505f, 0.1621415f, -0.02345f,
				-0.425935f, 0.1690713f, -0.02345f,
				0.428295f, 0.1653423f, 0.11225f,
				0.42789f, 0.1588237f, 0.11225f,
				0.427435f, 0.1718168f, 0.11225f,
				0.4262325f, 0.1525057f, 0.11225f,
				0.42534f, 0.1780033f, 0.11225f,
				0.42339f, 0.146626f, 0.11225f,
				0.05416525f, 1.001732f, 0.11225f,
				0.419465f, 0.1414052f, 0.11225f,
				0.4146075f, 0.13704f, 0.11225f,
				0.4089975f, 0.1336942f, 0.11225f,
				0.40285f, 0.1314935f, 0.11225f,
				0.39639f, 0.130521f, 0.11225f,
				0.389865f, 0.1308127f, 0.11225f,
				0.38352f, 0.132358f, 0.11225f,
				0.1147822f, 0.221544f, 0.11225f,
				0.1147822f, 0.001313197f, 0.11225f,
				0.1108085f, -0.02887125f, 0.11225f,
				0.09915775f, -0.0569985f, 0.11225f,
				0.080624f, -0.081152f, 0.11225f,
				0.0564705f, -0.09968574f, 0.11225f,
				0.02834325f, -0.1113365f, 0.11225f,
				0.05406425f, 1.00168f, 0.11225f,
				0.04437725f, 1.01512f, 0.11225f,
				0.03153675f, 1.025597f, 0.11225f,
				0.01642152f, 1.032398f, 0.11225f,
				-0.001841113f, -0.1153102f, 0.11225f,
				6.170725e-05f, 1.035052f, 0.11225f,
				-0.001841113f, 1.03486f, 0.11225f,
				-0.01642777f, 1.033382f, 0.11225f,
				-0.0320255f, -0.1113365f, 0.11225f,
				-0.03192325f, 1.0275f, 0.11225f,
				-0.0453685f, 1.01781f, 0.11225f,
				-0.06015275f, -0.09968574f, 0.11225f,
				-0.05584775f, 1.00497f, 0.11225f,
				-0.1184645f, 0.221544f, 0.11225f,
				-0.4269375f, 0.1825287f, 0.11225f,
				-0.3824975f, 0.1340005f, 0.11225f,
				-0.389245f, 0.132358f, 0.11225f,
				-0.39618f, 0.1320482f, 0.11225f,
				-0.403045f, 0.133083f, 0.11225f,
				-0.4095825f, 0.1354232f, 0.11225f,
				-0.415545f, 0.138981f, 0.11225f,
				-0.4207075f, 0.1436225f, 0.11225f,
				-0.4248775f, 0.1491735f, 0.11225f,
				-0.4278975f, 0.1554247f, 0.11225f,
				-0.4291675f, 0.1759533f, 0.11225f,
				-0.429655f, 0.1621415f, 0.11225f,
				-0.430085f, 0.1690713f, 0.11225f,
				-0.08430625f, -0.081152f, 0.11225f,
				-0.10284f, -0.0569985f, 0.11225f,
				-0.1144907f, -0.02887125f, 0.11225f,
				-0.1184645f, 0.001313197f, 0.11225f,
				-0.43353f, 0.1428327f, 0.0f,
				-0.43353f, 0.1428327f, 0.09555f,
				-0.429275f, 0.1371685f, 0.0f,
				-0.429275f, 0.1371685f, 0.09555f,
				-0.4240075f, 0.1324323f, 0.09555f,
				-0.4240075f, 0.1324323f, 0.0f,
				-0.4179225f, 0.1288017f, 0.0f,
				-0.4112525f, 0.1264137f, 0.0f,
				-0.4042475f, 0.125358f, 0.0f,
				-0.39717f, 0.125674f, 0.0f,
				-0.3902875f, 0.1273503f, 0.0f,
				-0.120864f, 0.2166802f, 0.0f,
				-0.120864f, -0.008045125f, 0.0f,
				-0.116809f, -0.0388455f, 0.0f,
				-0.1049205f, -0.06754675f, 0.0f,
				-0.0860085f, -0.09219325f, 0.0f,
				-0.06136225f, -0.1111052f, 0.0f,
				-0.03266075f, -0.1229937f, 0.0f,
				-0.001860425f, -0.1270485f, 0.0f,
				0.02894f, -0.1229937f, 0.0f,
				0.05764125f, -0.1111052f, 0.0f,
				0.08228775f, -0.09219325f, 0.0f,
				0.1011997f, -0.06754675f, 0.0f,
				0.1130882f, -0.0388455f, 0.0f,
				0.117143f, -0.008045125f, 0.0f,
				0.117143f, 0.2166802f, 0.0f,
				0.391365f, 0.125674f, 0.0f,
				0.39784f, 0.1240973f, 0.0f,
				0.4044975f, 0.1237995f, 0.0f,
				0.4110875f, 0.124792f, 0.0f,
				0.4173625f, 0.1270375f, 0.0f,
				0.4230875f, 0.1304515f, 0.0f,
				0.428045f, 0.134906f, 0.0f,
				0.43205f, 0.1402332f, 0.0f,
				0.43495f, 0.146233f, 0.0f,
				0.43664f, 0.1526797f, 0.0f,
				0.4370525f, 0.1593315f, 0.0f,
				0.436175f, 0.165938f, 0.0f,
				0.43404f, 0.172251f, 0.0f,
				0.055289f, 1.012792f, 0.0f,
				0.05518575f, 1.012738f, 0.0f,
				0.04530125f, 1.02645f, 0.0f,
				0.03219875f, 1.037143f, 0.0f,
				0.01677492f, 1.04408f, 0.0f,
				8.12275e-05f, 1.04679f, 0.0f,
				-0.001860425f, 1.046592f, 0.0f,
				-0.01674477f, 1.045085f, 0.0f,
				-0.0325565f, 1.039085f, 0.0f,
				-0.04627625f, 1.029197f, 0.0f,
				-0.05696925f, 1.016095f, 0.0f,
				-0.4356325f, 0.1768687f, 0.0f,
				-0.05696925f, 1.016095f, 0.09555f,
				-0.4356325f, 0.1768687f, 0.09555f,
				-0.4379075f, 0.170159f, 0.0f,
				-0.4379075f, 0.170159f, 0.09555f,
				-0.4388425f, 0.1631365f, 0.0f,
				-0.4388425f, 0.1631365f, 0.09555f,
				-0.438405f, 0.1560655f, 0.0f,
				-0.438405f, 0.1560655f, 0.09555f,
				-0.4366125f, 0.1492115f, 0.0f,
				-0.4366125f, 0.1492115f, 0.09555f,
				-0.04627625f, 1.029197f, 0.09555f,
				-0.0325565f, 1.039085f, 0.09555f,
				-0.01674477f, 1.045085f, 0.09555f,
				-0.001860425f, 1.046592f, 0.09555f,
				8.12275e-05f, 1.04679f, 0.09555f,
				0.01677492f, 1.04408f, 0.09555f,
				0.03219875f, 1.037143f, 0.09555f,
				0.04530125f, 1.02645f, 0.09555f,
				0.05518575f, 1.012738f, 0.09555f,
				0.055289f, 1.012792f, 0.09555f,
				0.43404f, 0.172251f, 0.09555f,
				0.436175f, 0.165938f, 0.09555f,
				0.4370525f, 0.1593315f, 0.09555f,
				0.43664f, 0.1526797f, 0.09555f,
				0.43495f, 0.146233f, 0.09555f,
				0.43205f, 0.1402332f, 0.09555f,
				0.428045f, 0.134906f, 0.09555f,
				0.4230875f, 0.1304515f, 0.09555f,
				0.4173625f, 0.1270375f, 0.09555f,
				0.4110875f, 0.124792f, 0.09555f,
				0.4044975f, 0.1237995f, 0.09555f,
				0.39784f, 0.1240973f, 0.09555f,
				0.391365f, 0.125674f, 0.09555f,
				0.117143f, 0.2166802f, 0.09555f,
				0.117143f, -0.008045125f, 0.09555f,
				0.1130882f, -0.0388455f, 0.09555f,
				0.1011997f, -0.06754675f, 0.09555f,
				0.08228775f, -0.09219325f, 0.09555f,
				0.05764125f, -0.1111052f, 0.09555f,
				0.02894f, -0.1229937f, 0.09555f,
				-0.001860425f, -0.1270485f, 0.09555f,
				-0.03266075f, -0.1229937f, 0.09555f,
				-0.06136225f, -0.1111052f, 0.09555f,
				-0.0860085f, -0.09219325f, 0.09555f,
				-0.1049205f, -0.06754675f, 0.09555f,
				-0.116809f, -0.0388455f, 0.09555f,
				-0.120864f, -0.008045125f, 0.09555f,
				-0.120864f, 0.2166802f, 0.09555f,
				-0.3902875f, 0.1273503f, 0.09555f,
				-0.39717f, 0.125674f, 0.09555f,
				-0.4042475f, 0.125358f, 0.09555f,
				-0.4112525f, 0.1264137f, 0.09555f,
				-0.4179225f, 0.1288017f, 0.09555f
			};
			
			// get a byte buffer from our vec array
			ByteBuffer vbb = ByteBuffer.allocateDirect(vec.length * 4);
			// use the platform's native byte order
			vbb.order(ByteOrder.nativeOrder());
			// allocate our floatbuffer
			vertices = vbb.asFloatBuffer();
			// and assign the vec array to it
			vertices.put(vec);
			// this is a way of telling OpenGL where to start reading/mapping the vertices to
			vertices.position(0);
			
			
			// set up the filled vertices index
			byte ndx[] = new byte[]{77, 51, 98};
			// allocate the byte buffer for the indices
			ByteBuffer ibb = ByteBuffer.allocateDirect(297);
			// assign the array to the byte buffer
			ibb.put(ndx);
			// reset the index buffer position to the beginning
			ibb.position(0);
			fillIndices = ibb;
			
			// set up the border/outline vertices index
			ndx = new byte[]{(byte) 168, (byte) 176, (byte) 159};
			// allocate the byte buffer for the indices
			ibb = ByteBuffer.allocateDirect(933);
			// assign the array to the byte buffer
			ibb.put(ndx);
			// reset the index buffer position to the beginning
			ibb.position(0);
			outlineIndices = ibb;
			
        }
    }
    private DirectionArrow arrow = new DirectionArrow();
        
    
    /** Current display rotation, in the context of axisRemap */
    private int displayRotation = 0;    
    /** Remap table for device rotation, for calls to {@link SensorManager#remapCoordinateSystem} */
    private static final int axisRemap[][] = {
    	{SensorManager.AXIS_X, SensorManager.AXIS_Y},
    	{SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X},
    	{SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y},
    	{SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X}
    };
    /** Return the current rotation of the default display */
    private static int getDisplayRotation(Context context) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		final int result = display.getRotation();
		Log.d("Rotation", "getDisplayRotation=" + result);
		return result;
    }
    
	/** Calculated rotation matrix from sensors, for use with OpenGL */
    private final float[] rotationMatrix = new float[]{
	        1.0f, 0.0f, 0.0f, 0.0f,
	        0.0f, 1.0f, 0.0f, 0.0f,
	        0.0f, 0.0f, 1.0f, 0.0f,
	        0.0f, 0.0f, 0.0f, 1.0f
	    };
	/** Declination rotation matrix - no sensors */
    private final float[] axisMatrix = new float[]{
	        1.0f, 0.0f, 0.0f, 0.0f,
	        0.0f, 1.0f, 0.0f, 0.0f,
	        0.0f, 0.0f, 1.0f, 0.0f,
	        0.0f, 0.0f, 0.0f, 1.0f
	    };
	private final float[] rawRotationMatrix = new float[16];
	private final float[] remappedMatrix = new float[16];
	
	/** Convenience method */
	private boolean equalsNullSafe(String str1, String str2) {
		  if(str1==null) {
		    return str2==null;
		  } else {
		    return str1.equals(str2);
		  }
	}

	protected boolean isBetterLocation(Location location, Location currentBestLocation) {
		long MAX_TIME = 2*60*1000; // 2 minutes
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > MAX_TIME;
        boolean isSignificantlyOlder = timeDelta < -MAX_TIME;
        boolean isNewer = timeDelta > 0;

        // If it's been more than two minutes since the current location, use the new location
        // because the user has likely moved
        if (isSignificantlyNewer) {
            return true;
        // If the new location is more than two minutes older, it must be worse
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        boolean isLessAccurate = accuracyDelta > 0;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = equalsNullSafe(location.getProvider(),
                currentBestLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    private final LocationCallback locationCallback = new LocationCallback() {
	    @Override public void onLocationResult(LocationResult locationResult) {
	    	if (locationResult == null) return;

	        if (currentLocation == null)
	        	currentLocation = new Location("");
	        
	        for (Location updatedLocation : locationResult.getLocations()) {
	            if (isBetterLocation(updatedLocation, currentLocation)) {
	                currentLocation.set(updatedLocation);
		            Log.v("Location", "location lat=" + updatedLocation.getLatitude() 
		            		+ " long=" + updatedLocation.getLongitude()
		                    + "" + updatedLocation.getAltitude() + ""
		                    + updatedLocation.getAccuracy());
	            }
	            
		        // refresh the declinationFix
		        GeomagneticField geom = new GeomagneticField((float) currentLocation.getLatitude(),
		        		(float) currentLocation.getLongitude(),
		                (float) currentLocation.getAltitude(),
		                System.currentTimeMillis());
		        float declinationFix = (float) Math.toRadians(-geom.getDeclination());
		        
				// apply the declination rotation
				axisMatrix[0] = (float) Math.cos(declinationFix);
				axisMatrix[1] = (float) Math.sin(declinationFix);
				axisMatrix[4] = (float) -Math.sin(declinationFix);
				axisMatrix[5] = (float) Math.cos(declinationFix);
	        }

	    }
	};

    /** State of location enablement, for runtime pause */
    private boolean locationEnabled = false;
    
	boolean enableCamera(boolean restart) {
		// short-circuit if we're good
		if (cameraView != null) return true;
		
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
        				== PackageManager.PERMISSION_GRANTED) {
		
			if (restart) {
				recreate();
				return true;
			}

			Log.v(TAG, "Enabling camera");

			SurfaceView cameraPreview = findViewById(R.id.camera);      
			cameraView = new CameraPreview(this, cameraPreview);
			return true;
		}
		
		return false;
    }
    
	boolean enableGps(boolean updatesRequested) {
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
        				!= PackageManager.PERMISSION_GRANTED)
        	return false;
		
		Log.v(TAG, "Enabling GPS");
				
		if (locationRequest == null) {
			locationRequest = LocationRequest.create()
					.setInterval(1000)
					.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
					.setFastestInterval(16);
			LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
			builder.addLocationRequest(locationRequest);
			locationSettings = builder.build();
		}
		
		if (updatesRequested && locationEnabled == false) {
			locationEnabled = true;

			Task<LocationSettingsResponse> locationResponse = LocationServices.getSettingsClient(this).checkLocationSettings(locationSettings);
				
			locationResponse.addOnSuccessListener(this, locationSettingsResponse -> {
				Log.v(TAG, "All location settings are satisfied.");
				try {
					locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
				} catch (SecurityException e) {
					// without permission no updates are requested
				}
			});
			locationResponse.addOnFailureListener(this, exception -> {
				if (exception instanceof ResolvableApiException) {
					// Location settings are not satisfied. But could be fixed by showing the
					// user a dialog.
					locationEnabled = false;
					Log.v(TAG, "Location settings are not satisfied. Attempting to upgrade location settings ");
					try {
						// Show the resolution dialog
						((ResolvableApiException) exception).startResolutionForResult(ARActivity.this, REQUEST_CHECK_SETTINGS);
					} catch (IntentSender.SendIntentException sendEx) {
						Toast.makeText(ARActivity.this, R.string.error_location_fail, Toast.LENGTH_LONG).show();
					}
				}
			});

		}
		return true;
	}
	
	boolean enableSensors(boolean register) {
		if (sensorManager == null) {
			sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			
			accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		}
		
		if (register) {
			sensorManager.registerListener(this, accelerometer , SensorManager.SENSOR_DELAY_GAME);
			sensorManager.registerListener(this, magnetometer , SensorManager.SENSOR_DELAY_GAME);
		}
		
		return true;
	}
	
	@Override public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		displayRotation = ARActivity.getDisplayRotation(this); 
	}
	
	/** Request code for the location settings resolution */
	private static final int REQUEST_CHECK_SETTINGS = 10232;
    
	@Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // store the display rotation
		displayRotation = ARActivity.getDisplayRotation(this);
        
        setContentView(R.layout.activity_ar);

        summaryPane = (SummaryPaneFragment) getSupportFragmentManager()
        	.findFragmentById(R.id.summarypane);
        
        // consume the intent data
        Intent intent = getIntent();
        // extract out the listing
        listing = intent.getParcelableExtra("listing");
        if (listing != null) {
	        // set up the target location
	        targetLocation = new Location("");
	        targetLocation.setLongitude(listing.posX);
	        targetLocation.setLatitude(listing.posY);
        } else {
        	targetLocation = null;
        }
		
        summaryPane.setListing(listing);
        
		// disable the button if it was requested to be disabled
		if (!intent.getBooleanExtra("allowar", true))
			summaryPane.disableArButton();
		
		enableCamera(false);
		locationClient = LocationServices.getFusedLocationProviderClient(this);
		enableGps(false);

		enableSensors(false);
		
        // clear the history
        magIndex = -1; accelIndex = -1;

        // init opengl rendering now
		renderer = new ARRenderer();
		glView = findViewById(R.id.surface);
        // setup the render
        glView.setRenderer(renderer);        
        
    }
    
    @Override protected void onPause() {
    	super.onPause();
    	
    	if (sensorManager != null)
    		sensorManager.unregisterListener(this);

    	locationEnabled = false;
    	locationClient.removeLocationUpdates(locationCallback);
    	
    	glView.onPause();
    }

	@Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 0: {
                enableGps(true);
                enableCamera(true);
                return;
            }
        }
    }
    
	@Override protected void onResume() {
    	super.onResume();
		
        // collect the permissions still needed
        List<String> wantedPerms = new ArrayList<>();
        if (!enableCamera(true)) wantedPerms.add(android.Manifest.permission.CAMERA);
        if (!enableGps(true)) wantedPerms.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
        enableSensors(true);
		if (!wantedPerms.isEmpty())
            PermissionHelper.request(this, 0, R.string.prompt_ar_perm,
                    wantedPerms.toArray(new String[wantedPerms.size()]),
                    true);

        // the glview needs to onResume to start
    	glView.onResume();

    }

    float[][] scratchRows = new float[0][];
    /** Sensor changed event, refresh the rotation matrix. */
	@Override public void onSensorChanged(SensorEvent event) {
        synchronized (sensorManager) {
    		
    		float[] reading = event.values;
    		
    		int eventType =  event.sensor.getType();
    		switch (eventType) {
    		case Sensor.TYPE_ACCELEROMETER:
    			accelIndex = KalmanFilter.kalmanUpdate(accelHistory, accelIndex, reading, accelValues, 3);
    	        break;
    		case Sensor.TYPE_MAGNETIC_FIELD:
    			magIndex = KalmanFilter.kalmanUpdate(magHistory, magIndex, reading, magValues, 3);
    	        break;
    		default:
    			return;
    		}
    		
        	// refresh the orientation sensor matrix
        	SensorManager.getRotationMatrix(rawRotationMatrix, null, accelValues, magValues);
        	
			// remap the magnetic and accelerometer axes to match screen coordinates
			int[] remapAxis = axisRemap[displayRotation];

        	SensorManager.remapCoordinateSystem(rawRotationMatrix, remapAxis[0], remapAxis[1], remappedMatrix);

    		// fix declination
        	Matrix.multiplyMM(rotationMatrix, 0, axisMatrix, 0, remappedMatrix, 0);
    		
        }
	}

	@Override public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

}
